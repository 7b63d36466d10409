/*
 * Scheduled task that, for each intelligent execution scheme with a responsible person set, counts
 * that scheme's execution detail logs in finished and in failed status and sends the person one
 * Yunzhijia message with both counts. execute reads every scheme and hands each qualifying row to
 * postIntellMessage. That method runs the two counts and packs them with the scheme's number, name
 * and person into a map keyed by field name. postYZJMessage then formats the map into text and
 * sends it. No state is kept between schemes, so each one is handled on its own.
 */
package kd.fi.iep.task;

import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_FAILED;
import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_FINISHED;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.fi.iep.util.LogORMHelper;

/**
 * Sends the responsible person of each intelligent scheme a Yunzhijia message
 * with the number of finished and failed execution detail logs.
 */
@Deprecated
public class IntellYunzhijiaMessage extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> stringObjectMap) throws KDException {
        DynamicObjectCollection intellSchemaColl = QueryServiceHelper
                .query("gl_intellexecschema",
                        "id,responsibleperson.id responsiblepersonId,responsibleperson.name responsiblepersonname,number,name",
                        null);
        for (DynamicObject intellSchemaDb : intellSchemaColl) {
            // A person id of 0 means no responsible person is linked, and such a scheme gets no
            // message.
            if (intellSchemaDb.getLong("responsiblepersonId") != 0L) {
                postIntellMessage(intellSchemaDb);
            }
        }
    }

    private void postIntellMessage(DynamicObject intellSchemaDb) {
        int finishCount = 0;
        int failCount = 0;
        HashMap<String, Object> params = new HashMap<>();
        QFilter finishFilter = new QFilter("execstatus", "=", STATUS_FINISHED);
        QFilter schemaFilter = new QFilter("intelschemaid", "=", intellSchemaDb.getLong("id"));
        // schemaFilter is reused for the failed count below, so both counts cover the same scheme
        // and differ only in status.
        finishCount = LogORMHelper.count("iep_intellexecdetaillog", new QFilter[] { finishFilter, schemaFilter });

        QFilter failFilter = new QFilter("execstatus", "=", STATUS_FAILED);
        failCount = LogORMHelper.count("iep_intellexecdetaillog", new QFilter[] { failFilter, schemaFilter });

        // These keys must match the names read back in postYZJMessage, because a mismatched key
        // would put null into the message text.
        params.put("finishCount", finishCount);
        params.put("failCount", failCount);
        params.put("responsiblepersonname", intellSchemaDb.getString("responsiblepersonname"));
        params.put("responsiblepersonId", intellSchemaDb.getLong("responsiblepersonId"));
        params.put("number", intellSchemaDb.getString("number"));
        params.put("name", intellSchemaDb.getString("name"));

        postYZJMessage(params);
    }

    private void postYZJMessage(HashMap<String, Object> params) {
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        // The positional placeholders are filled in argument order: person name, scheme number,
        // scheme name, finished count, failed count. For example, 7 finished and 2 failed logs put
        // 7 in slot 4 and 2 in slot 5.
        yzjMessageInfo
                .setContent(String.format(
                        ResManager.loadKDString(
                                "%1$s 你好 ,编号 %2$s 方案 %3$s , 成功执行 %4$s 条, 失败 %5$s 条。",
                                "IntellYunzhijiaMessage_6",
                                "fi-iep-formplugin"),
                        params.get("responsiblepersonname"), params.get("number"), params.get("name"),
                        params.get("finishCount"), params.get("failCount")));
        List<Long> receiverList = new ArrayList<Long>();
        // The cast works because the id was stored as a boxed Long from getLong.
        receiverList.add((Long) params.get("responsiblepersonId"));
        yzjMessageInfo.setReceiverList(receiverList);
        // Only the scheme's responsible person receives the message.
        yzjMessageInfo.setToAllUser(false);
        MessageServiceHelper.sendYzjMessage(yzjMessageInfo);
    }
}
