/*
 * Runs the iep_intellexecdetaillog execution detail list. When opened with custom parameters, it
 * pre-fills the schema filter and limits rows to the passed schemasumlogid until the user first
 * searches, as tracked by the firstEntryFlag page-cache entry. Rows come from
 * BussinessAndOperProviderNew built on the view, and hyperlinks open the source bill, the target
 * voucher or the schema in a new tab. A PRO_IEP license check cancels opening the form and empties
 * the list when no license is held, and the execbillope operation is followed by a refresh.
 */
package kd.fi.iep.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.iep.util.BussinessAndOperProviderNew;
import kd.fi.iep.util.LogORMHelper;

public class IntellExecDetailLogList extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("executeschema", "stopexecute");
    }

    /**
     * 从智能方案日志跳转到执行明细日志时，按传入的方案设置过滤默认值
     * @param  args 下查询面板初始化事件参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String firstEntryFlag=getView().getPageCache().get("firstEntryFlag");
        // Defaults apply only before the first search; once filterContainerSearchClick stores the
        // flag, later panel setups leave the user's choice alone.
        if(Objects.isNull(firstEntryFlag)) {
            Object intelschemaid = getView().getFormShowParameter().getCustomParams().get("intelschemaid");
            if (Objects.nonNull(intelschemaid)) {
                List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
                for (FilterColumn column : commonFilterColumns) {
                    String fieldName = column.getFieldName();
                    // Every common column whose field name starts with intelschemaid gets the
                    // passed id, as text, as its default, not only an exact match.
                    if (fieldName.startsWith("intelschemaid")) {
                        column.setDefaultValue(String.valueOf(intelschemaid));
                    }
                }
            }
        }
    }

    /**
     * 点击查询标记一下，传入参数的过滤只在第一次进入生效
     * @param args  下查询面板查询事件参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // setFilter reads the same flag, so the schemasumlogid restriction also stops after this
        // click.
        getView().getPageCache().put("firstEntryFlag", "true");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BussinessAndOperProviderNew(this.getView()));
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // After execbillope the list reloads to show the changed rows.
        if ("execbillope".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        e.setCancel(true);
        BillList billList = (BillList)this.getControl("billlistap");
        Long id = (Long)billList.getFocusRowPkId();
        // Re-reads the focused row by id with only the fields the openers use; intelschemaid comes
        // back as a plain value that openSchemaNew reads with getLong.
        DynamicObjectCollection dyns = LogORMHelper.query("iep_intellexecdetaillog", "id,intelschemanumber,targetbillnumber,srcbillnumber,srcbillid,bussiness,intelschemaid", new QFilter[]{new QFilter("id", "=", id)}, 1, 0);
        // A null or empty result means the log row no longer exists, so a tip is shown and nothing
        // opens.
        if (dyns != null && dyns.size() != 0) {
            this.openFormByField(e.getHyperLinkClickEvent().getFieldName(), dyns.get(0));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该来源单据不存在", "IntellExecDetailLogList_4", "fi-iep-formplugin", new Object[0]));
        }
    }

    private void openFormByField(String fieldId, DynamicObject dyn) {
        Map<String, Consumer<DynamicObject>> map = new HashMap<>();
        map.put("srcbillnumber", this::openSrcBill);
        map.put("targetbillnumber", this::openTargetBill);
        map.put("intelschemanumber", this::openSchemaNew);
        // Source bill number, target bill number and schema number each map to their own opener,
        // which gets the queried row.
        map.get(fieldId).accept(dyn);
    }

    private void openSrcBill(DynamicObject dyn) {
        String billno = dyn.getString("srcbillnumber");
        String bussiness = dyn.getString("bussiness");
        Set<String> fieldsSet = EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
        String number = "";
        // The source entity's number field is billno if present, else number; an entity with
        // neither cannot be looked up and the user gets a tip.
        if (fieldsSet.contains("billno")) {
            number = "billno";
        } else {
            if (!fieldsSet.contains("number")) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段", "IntellExecDetailLogList_5", "fi-iep-formplugin", new Object[0]));
                return;
            }

            number = "number";
        }

        QFilter filter = new QFilter(number, "=", billno);
        // The source record must match both its number and the stored srcbillid.
        filter.and(new QFilter("id", "=", dyn.get("srcbillid")));
        DynamicObject[] objs = BusinessDataServiceHelper.load(bussiness, "id," + number, filter.toArray());
        if (objs != null && objs.length != 0) {
            this.openFormByPKId(objs[0].get("id"), bussiness);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段", "IntellExecDetailLogList_5", "fi-iep-formplugin", new Object[0]));
        }
    }

    private void openTargetBill(DynamicObject dyn) {
        String billno = dyn.getString("targetbillnumber");
        // Target bills are always looked up as gl_voucher records.
        String bussiness = "gl_voucher";
        Set<String> fieldsSet = EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
        String number = "";
        if (fieldsSet.contains("billno")) {
            number = "billno";
        } else {
            if (!fieldsSet.contains("number")) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到该目标单据编码字段", "IntellExecDetailLogList_6", "fi-iep-formplugin", new Object[0]));
                return;
            }
            number = "number";
        }

        // Unlike the source lookup, only the number is matched, and the first loaded voucher is
        // opened.
        DynamicObject[] objs = BusinessDataServiceHelper.load(bussiness, "id," + number, new QFilter[]{new QFilter(number, "=", billno)});
        if (objs != null && objs.length != 0) {
            this.openFormByPKId(objs[0].get("id"), bussiness);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("找不到该目标单据编码字段", "IntellExecDetailLogList_6", "fi-iep-formplugin", new Object[0]));
        }
    }

    /**
     * Takes the schema id from a referenced intelschemaid object rather than a plain id field.
     */
    private void openSchema(DynamicObject dyn) {
        DynamicObject dynobject = dyn.getDynamicObject("intelschemaid");
        this.openFormByPKId(dynobject.getLong("id"), "gl_intellexecschema");
    }

    private void openSchemaNew(DynamicObject dyn) {
        // The queried row holds intelschemaid as a plain id, so it is read directly as a long.
        this.openFormByPKId(dyn.getLong("intelschemaid"), "gl_intellexecschema");
    }

    /**
     * Opens the record in edit status as a new tab inside the _submaintab_ container.
     */
    private void openFormByPKId(Object pkId, String bussiness) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(bussiness);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(parameter);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Without the PRO_IEP license the form is not opened; the license result supplies the
        // message and the form to show instead.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (!result.getHasLicense()) {
            String msg = result.getMsg();
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
        } else {
            // super runs only after the license check passes.
            super.preOpenForm(e);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String firstEntryFlag=getView().getPageCache().get("firstEntryFlag");
        Object intelschemasumlogid = this.getView().getFormShowParameter().getCustomParams().get("intelschemasumlogid");
        // The schemasumlogid filter is added only while the parameter exists and no search has yet
        // set firstEntryFlag.
        if (null != intelschemasumlogid && Objects.isNull(firstEntryFlag)) {
            QFilter filter = new QFilter("schemasumlogid", "=", intelschemasumlogid);
            e.getQFilters().add(filter);
        }

        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (!result.getHasLicense()) {
            String msg = result.getMsg();
            this.getView().showMessage(msg);
            // A 1 != 1 condition matches no row, so an unlicensed user sees an empty list along
            // with the message.
            e.getQFilters().add(new QFilter("1", "!=", "1"));
        }

    }
}
