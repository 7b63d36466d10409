// Stand-in for the host platform's OperationServiceHelper: runs an entity's operations (save, delete, the status moves its metadata lists, vouchers of generatevoucher) and logs what each call received.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.data.Orm;

public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        if ("save".equals(type(EntityMetadataCache.getDataEntityOperate(entity, operateKey), operateKey))) {
            log(entity, operateKey, objs.length, option);
            OperationResult r = new OperationResult();
            for (DynamicObject o : Orm.save(objs)) {
                r.getSuccessPkIds().add(o.getPkValue());
            }
            return r;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objs) {
            pks.add(o.getPkValue());
        }
        return executeOperate(operateKey, entity, pks.toArray(), option);
    }

    /**
     * "save" and "delete" act on the stored rows. Any other operation must be listed in the entity's
     * metadata "operations"; one with a "statusField" passes only for bills whose status is its
     * "from" (when given) and sets the status to its "to". A "generatevoucher" makes a voucher for each
     * bill it passes.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        log(entity, operateKey, pks.length, option);
        OperationResult r = new OperationResult();
        MainEntityType t = Orm.type(entity);
        Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entity, operateKey);
        String type = type(op, operateKey);
        if (t == null || type == null) {
            r.setSuccess(false);
            r.setMessage(String.format("%s has no operation %s.", entity, operateKey));
            return r;
        }
        List<DynamicObject> found = Orm.load(t, Arrays.asList(pks));
        for (Object pk : pks) {
            if (found.stream().noneMatch(o -> String.valueOf(o.getPkValue()).equals(String.valueOf(pk)))) {
                r.getAllErrorInfo().add(new OperateErrorInfo(pk, "The data does not exist."));
            }
        }
        String statusField = op == null ? null : (String) op.get("statusField");
        for (DynamicObject o : found) {
            if ("delete".equals(type)) {
                Orm.delete(t, List.of(o.getPkValue()));
            } else if (statusField != null) {
                Object from = op.get("from");
                String status = o.getString(statusField);
                if (from != null && !String.valueOf(from).equals(status)) {
                    r.getAllErrorInfo().add(new OperateErrorInfo(o.getPkValue(),
                            String.format("%s: status is %s, the operation needs %s.", op.get("name"), status, from)));
                    continue;
                }
                o.set(statusField, op.get("to"));
                Orm.save(new DynamicObject[] {o});
            } else if ("save".equals(type)) {
                Orm.save(new DynamicObject[] {o});
            }
            if ("generatevoucher".equals(type)) {
                voucher(t, o);
            }
            r.getSuccessPkIds().add(o.getPkValue());
        }
        r.setSuccess(r.getAllErrorInfo().isEmpty());
        if (!r.isSuccess()) {
            r.setMessage(r.getAllErrorInfo().get(0).getMessage());
        }
        return r;
    }

    /** One line a call: what the operation received. */
    private static void log(String entity, String operateKey, int count, OperateOption option) {
        LOG.info("{} {}: {} bill(s), variables {}", entity, operateKey, count, option == null ? Map.of() : option.getVariables());
    }

    /** A gl_voucher of the bill's org, numbered by its own id, linked to the bill in ai_daptracker. */
    private static void voucher(MainEntityType t, DynamicObject bill) {
        long id = Orm.newId();
        DynamicObject voucher = new DynamicObject(Orm.mustType("gl_voucher"));
        voucher.set("id", id);
        voucher.set("billno", "V" + id);
        voucher.set("billstatus", "A");
        voucher.set("org", t.getMainOrg() == null ? null : bill.get(t.getMainOrg()));
        voucher.set("sourcetype", t.getName());
        DynamicObject link = new DynamicObject(Orm.mustType("ai_daptracker"));
        link.set("sourcebillid", bill.getPkValue());
        link.set("billtype", t.getName());
        link.set("voucherid", id);
        Orm.save(new DynamicObject[] {voucher, link});
    }

    /** The operation's type: from the metadata, else "save"/"delete" for those keys. */
    private static String type(Map<String, Object> op, String operateKey) {
        if (op != null) {
            return String.valueOf(op.get("type"));
        }
        return "save".equals(operateKey) || "delete".equals(operateKey) ? operateKey : null;
    }
}
