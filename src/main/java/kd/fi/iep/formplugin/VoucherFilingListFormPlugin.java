/*
 * Runs a scan-and-file screen for accounting vouchers. Scanning an image number into the input
 * field finds the bill bound to that image, finds or creates its filing record in gl_filingdata,
 * and inserts a row at the top of the entry grid. Operations on the selected grid rows then file
 * or unfile records by batch SQL, print the linked vouchers, or open a voucher picker whose close
 * callback writes the chosen voucher into the current row and the table. Each row carries the
 * record id, bill id and voucher id that later steps read back, so the grid is the only state
 * shared between events. The today-filed count label is refreshed at initialization and after
 * every operation, and the grid can be prefilled with today's scans by the current user.
 */
package kd.fi.iep.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.info.FilingDataModel;
import kd.fi.iep.util.DataSetHelper;
import kd.fi.iep.util.DateUtils;
import kd.fi.iep.util.GLDataUtil;
import kd.fi.iep.util.GLUtil;
import kd.fi.iep.util.IEPDataUtil;

/**
 * Declares no instance fields: every handler reads what it needs from the form model and the
 * database, so handlers can run in any order once rows exist in the grid.
 */
public class VoucherFilingListFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid that every row read, write, insert and selection check in this plugin
     * goes through.
     */
    public static final String ENTRYKEY = "entryentity";
    public static final String VOUFILINGDATA = "gl_filingdata";
    /**
     * Status strings stored in the filingstatus column and copied into the grid's isfiling field;
     * operations compare grid values against these exact strings.
     */
    public static final String FILING = "1";
    public static final String UNFILING = "2";

    /**
     * Parameters in order: main voucher id, notice voucher id (0 when none), filing record id.
     */
    private static final String UPDATE_SQL =
            "update t_gl_filingdata set fvoucherid = ?,fsendvoucherid = ? where fid = ?";

    /**
     * Shared by filing and unfiling: filing passes the current date, user and FILING; unfiling
     * passes a null date, person 0 and UNFILING.
     */
    private static final String FILING_SQL =
            "update t_gl_filingdata set ffilingdate = ?,ffilingpersonid = ?, ffilingstatus = ? where fid = ?";
    private static final String KEY_VOUCHER_NO = "voucherno";
    private static final String KEY_BILL_NO = "billno";
    /**
     * Grid fields rendered as hyperlinks; a click on any other field is ignored by the listener
     * below.
     */
    private static final List<String> HYPER_LINK_FIELDS =
        Arrays.asList(KEY_VOUCHER_NO, KEY_BILL_NO);

    /**
     * Custom show parameter checked in afterCreateNewData to decide whether today's scans preload
     * into the grid.
     */
    public static final String ISSHOWTODAYSCAN = "isshowtodayscan";

    @Override
    public void initialize() {
        // Listener registration and the label refresh happen once when the view is built, before
        // any data is loaded.
        EntryGrid grid = (EntryGrid)getView().getControl(ENTRYKEY);
        grid.addHyperClickListener(evt -> {
            String clickFieldName = evt.getFieldName();
            if (HYPER_LINK_FIELDS.contains(clickFieldName)) {
                // The row is taken from the grid's current row index, not from the click event, so
                // the clicked row is expected to be current when the listener runs.
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYKEY);
                DynamicObject rowData = getModel().getEntryRowEntity(ENTRYKEY, rowIndex);
                if (KEY_VOUCHER_NO.equals(clickFieldName)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("gl_voucher");
                    // Opens the linked general ledger voucher read-only in a new main tab.
                    showParameter.setPkId(rowData.get("voucherid"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                } else if (KEY_BILL_NO.equals(clickFieldName)) {
                    // billtype holds a base-data reference whose number is the form id of the
                    // bill, so the bill opens in its own form read-only.
                    String billEntityNumber = ((DynamicObject)rowData.get("billtype")).getString("number");
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(billEntityNumber);
                    showParameter.setPkId(rowData.get("billid"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                }
            }
        });
        // Shows the number of records the current user filed today as soon as the form opens.
        refreshTodayFiledCount();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick; only print is handled there, while filing, unfiling and
        // voucher relation arrive as operations in beforeDoOperation and afterDoOperation.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("print")) {
            EntryGrid entry = this.getControl(ENTRYKEY);
            // Print acts on all selected rows; an empty selection stops here with a tip.
            int selRows[] = entry.getSelectRows();
            if (selRows.length <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据进行操作。", "VoucherFilingListFormPlugin_0",
                        "fi-iep-formplugin", new Object[0]));
                return;
            }
            List<Object> vouPks = new ArrayList<Object>();

            // Rows with voucherid 0 have no linked voucher and are left out; the cast expects the
            // field to hold a Long.
            for (int row : selRows) {
                long voucherId = (long)getModel().getValue("voucherid", row);
                if (voucherId != 0) {
                    vouPks.add(voucherId);
                }
            }
            // With three selected rows of which one is unlinked, two voucher ids go into a single
            // PDF built from the gl_voucher print template.
            if (vouPks.size() > 0) {
                String url = PrintServiceHelper.createPdfUrl(getView().getPageId(), "gl_voucher",
                    "gl_voucher_default_prt_s", vouPks.toArray(new Object[0]));
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bos_printpreview");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The preview form receives the generated PDF address through its src custom
                // parameter.
                para.setCustomParam("src", url);
                getView().showForm(para);
            } else {
                // Reached when every selected row has voucherid 0.
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要打印的凭证。", "VoucherFilingListFormPlugin_1",
                        "fi-iep-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The input field works as the scanner's target: each committed value is one image number.
        if (name.equals("input")) {

            String imageNum = (String)e.getChangeSet()[0].getNewValue();
            // Clearing the field readies it for the next scan; an empty value never passes the
            // isNotEmpty check below.
            getModel().setValue("input", "");
            if (StringUtils.isNotEmpty(imageNum)) {

                // Rejects an image number already shown in the grid; records in the database that
                // are not in the grid are not checked here.
                if (isExist(imageNum)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该编码已扫描过。", "VoucherFilingListFormPlugin_2",
                            "fi-iep-formplugin", new Object[0]));
                    return;
                }

                // A null result means the lookup already showed its own tip.
                String res[] = queryBillIdByImageNum(imageNum);
                if (null == res) {
                    return;
                }
                String billType = res[0];
                long id = 0l;
                try {
                    // res[1] is the bill id as text; a value that is not a long, as bills from
                    // outside systems may carry, lands in the catch and gets the third-party
                    // message.
                    id = Long.parseLong(res[1]);
                    showData(id, billType, imageNum);
                } catch (NumberFormatException exp) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("系统找不到该单据，请检查单据是否来自第三方系统。",
                            "VoucherFilingListFormPlugin_3", "fi-iep-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> formCustParams = this.getView().getFormShowParameter().getCustomParams();

        // Only when the caller passed true for isshowtodayscan does the grid load today's scans by
        // the logged-in user.
        if (Boolean.TRUE == formCustParams.get(ISSHOWTODAYSCAN)) {
            updateList(getTodayScanFilingdata(Long.parseLong(RequestContext.getOrCreate().getUserId())));
        }
    }

    /**
     * Linear scan of the grid rows comparing the imagenum field; rows with a null imagenum never
     * match because imageNum itself is non-null here.
     */
    private boolean isExist(String imageNum) {
        IDataModel model = getModel();
        for (int i = 0; i < model.getEntryRowCount(ENTRYKEY); i++) {
            if (imageNum.equals(model.getEntryRowEntity(ENTRYKEY, i).getString("imagenum"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {bill form number, bill id as text} for an image number, or null after showing a tip
     * when the image map or task bill is missing.
     */
    private String[] queryBillIdByImageNum(String imageNum) {

        DynamicObject billimagemap = QueryServiceHelper.queryOne("task_billimagemap", "billtype, billid, imagenumber",
            new QFilter[] {new QFilter("imagenumber", "=", imageNum)});
        if (billimagemap == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("找不到对应单据。", "VoucherFilingListFormPlugin_4",
                    "fi-iep-formplugin", new Object[0]));
            return null;
        }
        // The image map's billtype is either the numeric id of a task bill or already a form
        // number.
        String billTypeId = billimagemap.getString("billtype");
        String billId = billimagemap.getString("billid");
        String billType = null;
        try {
            // A numeric billtype is resolved to the number of the bill bound to that task bill; a
            // non-numeric one makes parseLong throw, and the catch takes the raw value as the form
            // number.
            long bid = Long.parseLong(billTypeId);
            DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "bindbill.number",
                new QFilter[] {new QFilter("id", "=", bid)});
            if (taskBill == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("找不到对应单据。", "VoucherFilingListFormPlugin_4",
                        "fi-iep-formplugin", new Object[0]));
                return null;
            }
            billType = taskBill.getString("bindbill.number");
        } catch (Exception e) {
            billType = billTypeId;
        }

        return new String[] {billType, billId};
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        EntryGrid entry = this.getControl(ENTRYKEY);
        int selRows[] = entry.getSelectRows();
        if (("filing".equals(key) || "unfiling".equals(key) || "relationvoucher".equals(key))
            && selRows.length <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择一条数据进行操作。", "VoucherFilingListFormPlugin_0",
                    "fi-iep-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        IDataModel m = this.getModel();
        EntryGrid entry = this.getControl(ENTRYKEY);
        int selRows[] = entry.getSelectRows();
        // The current row index is used only by voucher relation; filing and unfiling use the
        // selected rows.
        int index = m.getEntryCurrentRowIndex(ENTRYKEY);

        Date now;
        long userId;
        String status;
        long voucherId;
        List<Integer> succ;
        StringBuilder errstr;

        switch (key) {
            case "filing":
                now = new Date();
                userId = Long.parseLong(RequestContext.getOrCreate().getUserId());
                succ = new ArrayList<>();
                errstr = new StringBuilder();
                List<Object[]> filingParams = new ArrayList<>();
                // Each selected row ends in one of four ways: already filed, no linked voucher,
                // linked voucher no longer in gl_voucher, or queued for filing.
                for (int row : selRows) {
                    status = (String)m.getValue("isfiling", row);
                    if (FILING.equals(status)) {
                        errstr.append(String.format(ResManager.loadKDString("%1$s:单据已归档。",
                            "VoucherFilingListFormPlugin_5", "fi-iep-formplugin", new Object[0]),
                            m.getValue("billno", row))).append("\n");
                    } else {
                        voucherId = (long)getModel().getValue("voucherid", row);
                        if (voucherId == 0) {
                            errstr.append(String.format(ResManager.loadKDString("%1$s:单据未关联凭证。",
                                "VoucherFilingListFormPlugin_6", "fi-iep-formplugin", new Object[0]),
                                (m.getValue("billno", row)))).append("\n");
                        }
                        else if (!QueryServiceHelper.exists("gl_voucher", voucherId)){
                            errstr.append(m.getValue("billno", row)).append(String.format(ResManager.loadKDString(
                                    "该单据关联总账凭证记录不存在[ID=%s]，可能凭证记录已经被删除。",
                                    "VoucherFilingListFormPlugin_20", "fi-iep-formplugin", new Object[0]), voucherId)).append("\n");
                        }else {
                            succ.add(row);
                            // Parameter order matches FILING_SQL: date, person, status, record id
                            // from the row's hidden id field.
                            filingParams.add(new Object[] {now, userId, FILING, m.getValue("id", row)});
                        }
                    }
                }
                if (!succ.isEmpty()) {
                    // One batch statement updates every queued record, then the same date and user
                    // are written to the grid rows so the grid matches the table without a reload.
                    DB.executeBatch(DBRoute.of("gl"), FILING_SQL, filingParams);
                    int[] succRows = succ.stream().mapToInt(Integer::valueOf).toArray();
                    updateList(succRows, now, userId, m, FILING);
                }
                // Failures shown as counts: with 5 selected rows, 1 already filed and 1 without a
                // voucher, the message reads 3 succeeded and 2 failed, followed by the per-bill
                // reasons.
                if (errstr.toString().length() <= 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("归档成功。",
                        "VoucherFilingListFormPlugin_7", "fi-iep-formplugin", new Object[0]));

                } else {
                    this.getView().showMessage(
                        String.format(ResManager.loadKDString("归档成功%1$s条，失败%2$s条。",
                            "VoucherFilingListFormPlugin_8", "fi-iep-formplugin", new Object[0]),
                            succ.size(), selRows.length - succ.size()),
                        errstr.toString(), MessageTypes.Default);
                }
                break;
            case "unfiling":
                succ = new ArrayList<>();
                errstr = new StringBuilder();
                List<Object[]> unfilingParams = new ArrayList<>();
                // Any status other than UNFILING is queued; unlike filing, no voucher check
                // applies.
                for (int row : selRows) {
                    status = (String)m.getValue("isfiling", row);
                    if (UNFILING.equals(status)) {
                        errstr.append(String.format(ResManager.loadKDString("%1$s:单据未进行归档。",
                            "VoucherFilingListFormPlugin_10", "fi-iep-formplugin", new Object[0]),
                            m.getValue("billno", row))).append("\n");
                    } else {
                        succ.add(row);
                        // Null date and person 0 clear the filing date and person in the table.
                        unfilingParams.add(new Object[] {null, 0, UNFILING, m.getValue("id", row)});
                    }
                }
                if (!succ.isEmpty()) {
                    DB.executeBatch(DBRoute.of("gl"), FILING_SQL, unfilingParams);
                    int[] succRows = succ.stream().mapToInt(Integer::valueOf).toArray();
                    // Null date and null user clear the grid's file person and date to match the
                    // cleared columns.
                    updateList(succRows, null, null, m, UNFILING);
                }
                if (errstr.toString().length() <= 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("反归档成功。",
                        "VoucherFilingListFormPlugin_11", "fi-iep-formplugin", new Object[0]));

                } else {
                    this.getView().showMessage(
                        String.format(ResManager.loadKDString("反归档成功%1$s条，失败%2$s条。",
                            "VoucherFilingListFormPlugin_9", "fi-iep-formplugin", new Object[0]),
                            succ.size(), selRows.length - succ.size()),
                        errstr.toString(), MessageTypes.Default);
                }
                break;
            case "relationvoucher":
                // Only one row may be related at a time; with one selected row the current row
                // index is the row the picker result is written to.
                if (selRows.length > 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("不允许批量关联凭证，请选择一条数据进行操作。",
                            "VoucherFilingListFormPlugin_12", "fi-iep-formplugin", new Object[0]));
                    return;
                }
                String filingStatus = (String)m.getValue("isfiling", index);
                // Filed records keep their voucher; it can change only after unfiling.
                if (FILING.equals(filingStatus)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("已归档的单据不允许修改关联凭证。",
                            "VoucherFilingListFormPlugin_13", "fi-iep-formplugin", new Object[0]));
                    return;
                }
                Object relateVoucherId = m.getValue("voucherid", index);

                // A null voucherid or one equal to 0 means no voucher is linked yet; otherwise the
                // linked voucher may be replaced only when its sourcetype is "0".
                if (Objects.nonNull(relateVoucherId) && !relateVoucherId.toString().equals("0")) {
                    try {
                        DynamicObject relateVoucher =
                            BusinessDataServiceHelper.loadSingle(relateVoucherId, "gl_voucher");
                        // The picker below also lists only vouchers with sourcetype "0", so a
                        // replacement is of the same kind.
                        if (!"0".equals(relateVoucher.getString("sourcetype"))) {

                            this.getView().showTipNotification(
                                ResManager.loadKDString("当前单据已经生成凭证，不支持关联凭证。",
                                    "VoucherFilingListFormPlugin_14", "fi-iep-formplugin",
                                    new Object[0]));
                            return;
                        }
                    } catch (Exception e) {
                    }
                }

                // Without a bill type on the row no picker opens.
                if (Objects.nonNull(m.getValue("billtype", index))) {
                    String billType = ((DynamicObject)m.getValue("billtype", index))
                        .getString("number");
                    long billId = (long)m.getValue("billid", index);
                    relationVoucher(billType, billId, relateVoucherId);
                }

                break;
        }
        // Runs for every operation key, including keys the switch does not handle.
        refreshTodayFiledCount();
    }

    /**
     * Writes status, person and date to each listed grid row; the unfiling call passes null for
     * both person and date.
     */
    private void updateList(int[] selRows, Date now, Long userId, IDataModel m, String status) {
        for (int row : selRows) {
            m.setValue("isfiling", status, row);
            m.setValue("fileperson", userId, row);
            m.setValue("filedate", now, row);
        }
    }

    /**
     * Opens a single-voucher picker limited to vouchers with sourcetype "0" from the accounting
     * orgs tied to the bill's main org, leaving out the voucher already linked.
     */
    private void relationVoucher(String billType, long billId, Object relateVoucherId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        // The main org field name comes from the bill's entity metadata, so the same query works
        // for any bill form.
        String mainOrgField = mainEntityType.getMainOrg();

        DynamicObject billObj = QueryServiceHelper.queryOne(billType,
            mainOrgField + "," + mainOrgField + ".fisaccounting",
            new QFilter("id", "=", billId).toArray());
        long orgid = billObj.getLong(mainOrgField);
        // Accounting systems whose business org entries include the bill's org supply the
        // accounting orgs; a bill org found in two systems adds both of their accounting orgs.
        QFilter filter = new QFilter("bizorgentry.bizorg", "=", orgid);
        DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg", new QFilter[] {filter});

        Set<Long> bizOrgIds = orgCol.parallelStream()
            .map(o -> o.getLong("bizorgentry.bizacctorg")).collect(Collectors.toSet());

        // When the bill's own org is an accounting org, it is added to the set so its vouchers are
        // listed too.
        if (billObj.getBoolean(mainOrgField + ".fisaccounting")) {
            bizOrgIds.add(orgid);
        }

        ListShowParameter show = ShowFormHelper.createShowListForm("gl_voucherf7list", false, 2, true);

        show.setShowFilter(true);
        show.setShowQuickFilter(true);


        show.getListFilterParameter().getQFilters().add(new QFilter("sourcetype", "=", "0"));

        show.getListFilterParameter().getQFilters().add(new QFilter("org", "in", bizOrgIds));

        // Leaves the currently linked voucher out of the list, since choosing it again would
        // change nothing.
        if (Objects.nonNull(relateVoucherId) && !relateVoucherId.toString().equals("0")) {

            show.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", relateVoucherId));
        }

        // The "voucher" action id routes the picker's result to closedCallBack.
        show.setCloseCallBack(new CloseCallBack(this, "voucher"));
        getView().showForm(show);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "voucher":
                ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
                if (null == rows || rows.size() == 0) {
                    return;
                }
                IDataModel m = getModel();
                // Uses the current row at callback time, which is expected to be the row
                // relationvoucher checked when the picker opened.
                int index = m.getEntryCurrentRowIndex(ENTRYKEY);
                long id = (long)rows.get(0).getPrimaryKeyValue();
                // Checks all of gl_filingdata, not just the grid, so one voucher is linked to at
                // most one filing record through this path.
                boolean isExist = QueryServiceHelper.exists(VOUFILINGDATA,
                    new QFilter[] {new QFilter("voucherid", "=", id)});
                if (isExist) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该凭证已被关联，请重新选择。",
                            "VoucherFilingListFormPlugin_15", "fi-iep-formplugin", new Object[0]));
                    return;
                }
                DynamicObject vou = queryVoucher(id);
                updateVoucherInfo(vou, index, m);
                break;
        }
    }

    /**
     * Copies voucher fields into the grid row, looks up the voucher generated from its accounting
     * notice, then persists both ids for the row's record.
     */
    private void updateVoucherInfo(DynamicObject vou, int index, IDataModel m) {
        m.setValue("period", vou.getLong("period"), index);
        m.setValue("vouchertype", vou.getLong("vouchertype"), index);
        m.setValue("org", vou.getLong("org"), index);
        m.setValue("vdesc", vou.getString("vdescription"), index);
        m.setValue("voucherno", vou.getString("billno"), index);
        m.setValue("voucherid", vou.getLong("id"), index);

        long acVouId = getVoucherSendId(vou.getLong("id"));
        // Cleared first so a notice voucher number from the replaced voucher does not stay when
        // the new one has none.
        m.setValue("voucherrealtion", null, index);
        if (acVouId != 0) {
            DynamicObject acVou = queryVoucher(acVouId);
            if (acVou != null) {
                m.setValue("voucherrealtion", acVou.getString("billno"), index);
            }
        }

        long id = (long)m.getValue("id", index);
        updateVoucherInfo(vou.getLong("id"), acVouId, id);
    }

    /**
     * Writes the main and notice voucher ids of one filing record with a single UPDATE_SQL on the
     * gl route.
     */
    private void updateVoucherInfo(long voucherId, long sendVoucherId, long filingDataId) {
        Object[] params = new Object[] {voucherId, sendVoucherId, filingDataId};
        DB.execute(DBRoute.of("gl"), UPDATE_SQL, params);
    }

    /**
     * Turns a resolved bill into grid rows: a bill with a filing record shows that record,
     * otherwise one new record is saved per voucher relation, or one record without a voucher when
     * there are none.
     */
    private void showData(long billId, String billType, String imageNumber) {
        // Id 0 or an empty type means the scanned code did not give a usable bill, so nothing is
        // queried.
        if (billId == 0 || StringUtils.isEmpty(billType)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该单据二维码信息不完整，无法查找数据。",
                    "VoucherFilingListFormPlugin_16", "fi-iep-formplugin", new Object[0]));
            return;
        }
        QFilter fbillid = new QFilter("billid", "=", billId);
        QFilter fbillType = new QFilter("billtype", "=", billType);

        DynamicObject obj = QueryServiceHelper.queryOne(VOUFILINGDATA,
            "id,billid,billtype,voucherid,sendvoucherid,filingperson,filingdate,filingstatus,scanperson",
            new QFilter[] {fbillType, fbillid});

        if (null != obj) {
            // May link a voucher generated since the record was created, which is why the record
            // is queried again before display.
            checkAndReRelateVoucher(obj.getLong("id"));
            obj = QueryServiceHelper.queryOne(VOUFILINGDATA,
                    "id,billid,billtype,voucherid,sendvoucherid,filingperson,filingdate,filingstatus,scanperson",
                    new QFilter[] {fbillType, fbillid});
            List<FilingDataModel> data = dataConversion(obj, imageNumber);

            if (UNFILING.equals(data.get(0).isFiling())) {
                updateFilingDataScanDate(obj.getLong("id"));
            }
            updateList(data);
            // fcreatetime is what the today-scan query filters on, so rescanning an existing
            // record puts it into today's list.
            DB.execute(DBRoute.of("gl"), "update t_gl_filingdata set fcreatetime = ? where fid = ? ",
                new Object[] {new Date(), obj.getLong("id")});
        } else {
            // Relations are queried before the bill number check; an unknown bill still stops here
            // without saving anything.
            DynamicObjectCollection dap = queryDAPRelation(billId, billType);

            String billNo = getBillNo(billId, billType);
            // Null means no bill of this form has this id.
            if (null == billNo) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("找不到单据。", "VoucherFilingListFormPlugin_19",
                        "fi-iep-formplugin", new Object[0]));
                return;
            }
            List<FilingDataModel> data = new ArrayList<>();
            // No voucher relation yet: a record without a voucher is saved so a later scan or
            // check can link one.
            if (dap.size() == 0) {
                FilingDataModel m = getFilingDataModel(billId, billType, billNo, imageNumber);
                long id = saveData(billId, billType);
                m.setId(id);
                data.add(m);
            } else {
                // A bill with two generated vouchers yields two saved records and two grid rows,
                // one per voucher.
                for (DynamicObject dy : dap) {
                    long vchId = dy.getLong("voucherid");
                    DynamicObject vou = queryVoucher(vchId);
                    // queryDAPRelation returns only ids above 0, so a null voucher here means the
                    // voucher was deleted; that relation is skipped with a tip and the rest
                    // continue.
                    if (vchId > 0 && Objects.isNull(vou)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "该单据关联总账凭证记录不存在[ID=%s]，可能凭证记录已经被删除。",
                            "VoucherFilingListFormPlugin_20", "fi-iep-formplugin", new Object[0]),
                            vchId));
                        continue;
                    }
                    dataConversion(billNo, billId, billType, imageNumber, vou, data);
                }
            }

            updateList(data);
        }
    }

    /**
     * Base model for a freshly scanned bill: unfiled, with no voucher fields set.
     */
    private FilingDataModel getFilingDataModel(long billId, String billType, String billNo, String imageNumber) {
        FilingDataModel m = new FilingDataModel();
        m.setBillId(billId);
        m.setBillNo(billNo);
        m.setBillType(billType);
        m.setFiling(UNFILING);
        m.setImageNumber(imageNumber);
        return m;
    }

    /**
     * For an unfiled record with voucherid 0, links the voucher from the first matching tracking
     * relation plus its notice voucher; filed or already linked records are left alone. The record
     * id is expected to exist.
     */
    private void checkAndReRelateVoucher(long filingDataId) {
        DynamicObject filingData = QueryServiceHelper.queryOne(VOUFILINGDATA,
            "id,billid,billtype,voucherid,filingstatus",
            new QFilter("id", "=", filingDataId).toArray());
        String filingStatus = filingData.getString("filingstatus");
        if (UNFILING.equals(filingStatus) && filingData.getLong("voucherid") == 0) {
            DynamicObjectCollection dap =
                queryDAPRelation(filingData.getLong("billid"), filingData.getString("billtype"));
            if (dap.size() > 0) {
                long vchId = dap.get(0).getLong("voucherid");
                long acVouId = getVoucherSendId(vchId);
                updateVoucherInfo(vchId, acVouId, filingDataId);
            }
        }
    }

    /**
     * Tracking rows for one source bill and bill type; the voucherid > 0 filter drops relations
     * without a voucher.
     */
    private static DynamicObjectCollection queryDAPRelation(long billId, String billType) {
        QFilter fbillId = new QFilter("sourcebillid", "=", billId);
        QFilter fbillType = new QFilter("billtype", "=", billType);
        QFilter validFilter = new QFilter("voucherid", ">", 0L);
        return QueryServiceHelper.query("ai_daptracker", "sourcebillid, voucherid",
            new QFilter[] {fbillId, fbillType, validFilter});
    }

    /**
     * Builds a one-element list from a stored filing record; the bill number is read live from the
     * bill, and voucher fields are filled only while the voucher still exists.
     */
    private List<FilingDataModel> dataConversion(DynamicObject obj, String imageNumber) {
        List<FilingDataModel> list = new ArrayList<>();
        FilingDataModel m = new FilingDataModel();
        m.setId(obj.getLong("id"));
        long billId = obj.getLong("billid");
        String billType = obj.getString("billtype");
        m.setBillId(billId);
        String billNo = getBillNo(billId, billType);
        m.setBillNo(billNo);
        m.setBillType(billType);
        m.setFiling(obj.getString("filingstatus"));
        m.setFilingPerson(obj.getLong("filingperson"));
        m.setFilingDate(obj.getDate("filingdate"));
        m.setScanperson(obj.getLong("scanperson"));

        long voucherId = obj.getLong("voucherid");
        if (voucherId != 0) {
            DynamicObject vou = queryVoucher(voucherId);
            if (null != vou) {
                m.setVoucherNo(vou.getString("billno"));
                m.setPeriod(vou.getLong("period"));
                m.setOrgId(vou.getLong("org"));
                m.setVdesc(vou.getString("vdescription"));
                m.setVoucherType(vou.getLong("vouchertype"));
                m.setVoucherId(voucherId);

                long sendVoucherId = obj.getLong("sendvoucherid");
                // The notice voucher number is looked up only after the main voucher is found.
                if (sendVoucherId != 0) {
                    DynamicObject sendVou = queryVoucher(sendVoucherId);
                    if (null != sendVou) {
                        m.setVoucherSendNo(sendVou.getString("billno"));
                    }
                }
            }
        }
        m.setImageNumber(imageNumber);
        list.add(m);
        return list;
    }

    /**
     * Returns null when no voucher has this id; only the selected fields can be read from the
     * result.
     */
    private DynamicObject queryVoucher(long id) {
        QFilter fvouId = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("gl_voucher",
            "id, billno,org,vdescription, vouchertype, period", fvouId.toArray());
    }

    /**
     * Builds the grid model for one voucher and in the same step saves a new unfiled filing record
     * for it, taking the generated id for the row.
     */
    private void dataConversion(String billNo, long billId, String billType, String imageNumber,
        DynamicObject vou, List<FilingDataModel> data) {
        FilingDataModel m = getFilingDataModel(billId, billType, billNo, imageNumber);
        m.setVoucherNo(vou.getString("billno"));
        m.setVoucherType(vou.getLong("vouchertype"));
        m.setVdesc(vou.getString("vdescription"));
        m.setOrgId(vou.getLong("org"));
        m.setPeriod(vou.getLong("period"));
        m.setVoucherId(vou.getLong("id"));
        m.setImageNumber(imageNumber);
        long acVchId = getVoucherSendId(vou.getLong("id"));
        if (acVchId != 0) {
            DynamicObject acVch = queryVoucher(acVchId);
            if (acVch != null) {
                m.setVoucherSendNo(acVch.getString("billno"));
            }
        }

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(VOUFILINGDATA);
        obj.set("billid", billId);
        obj.set("billtype", billType);
        obj.set("voucherid", vou.getLong("id"));
        obj.set("sendvoucherid", acVchId);
        obj.set("filingstatus", UNFILING);
        obj.set("createtime", new Date());
        obj.set("scanperson", Long.parseLong(RequestContext.getOrCreate().getUserId()));
        Object[] objs = SaveServiceHelper.save(obj.getDataEntityType(), new DynamicObject[] {obj});
        m.setId(((DynamicObject)objs[0]).getLong("id"));
        data.add(m);
    }

    // Voucher generated from the accounting notice of the given voucher, 0 if none
    private long getVoucherSendId(long vouId) {
        DynamicObject acnotice = QueryServiceHelper.queryOne("gl_acnotice", "id",
            new QFilter("voucher", "=", vouId).toArray());
        long acVchId = 0;
        if (acnotice != null) {
            long acId = acnotice.getLong("id");
            QFilter fsid = new QFilter("sourcebillid", "=", acId);
            // A 0 result means either no accounting notice references the voucher or no voucher
            // was generated from that notice; callers treat 0 as none.
            DynamicObject dap = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", new QFilter[] {fsid});
            if (dap != null) {
                acVchId = dap.getLong("voucherid");
            }
        }
        return acVchId;
    }

    /**
     * Saves an unfiled record without voucher ids, stamped with the current time and scanning
     * user, and returns the id the save produced.
     */
    private long saveData(long billId, String billType) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(VOUFILINGDATA);
        obj.set("billid", billId);
        obj.set("billtype", billType);
        obj.set("createtime", new Date());
        obj.set("filingstatus", UNFILING);
        obj.set("scanperson", Long.parseLong(RequestContext.getOrCreate().getUserId()));
        Object[] objs = SaveServiceHelper.save(obj.getDataEntityType(), new DynamicObject[] {obj});
        return ((DynamicObject)objs[0]).getLong("id");
    }

    /**
     * billType is used as the entity name to query, so it must be a form number; returns null when
     * the bill is not found.
     */
    private String getBillNo(long billId, String billType) {
        QFilter fid = new QFilter("id", "=", billId);
        DynamicObject bill = QueryServiceHelper.queryOne(billType, "billno", new QFilter[] {fid});
        if (bill != null) {
            return bill.getString("billno");
        }
        return null;
    }

    /**
     * Inserts one grid row per model, always at index 0: for a list [A, B], B ends up in row 0 and
     * A in row 1, so the newest entries show first.
     */
    private void updateList(List<FilingDataModel> data) {
        IDataModel m = this.getModel();
        for (FilingDataModel fd : data) {

            // Uses the index returned by insertEntryRow for every field written below.
            int i = m.insertEntryRow(ENTRYKEY, 0);
            m.setValue("isfiling", fd.isFiling(), i);
            m.setValue("billtype", fd.getBillType(), i);
            m.setValue("billno", fd.getBillNo(), i);
            m.setValue("org", fd.getOrgId(), i);
            m.setValue("vouchertype", fd.getVoucherType(), i);
            m.setValue("vdesc", fd.getVdesc(), i);
            m.setValue("voucherrealtion", fd.getVoucherSendNo(), i);
            m.setValue("voucherno", fd.getVoucherNo(), i);
            m.setValue("period", fd.getPeriod(), i);
            m.setValue("fileperson", fd.getFilingPerson(), i);
            m.setValue("filedate", fd.getFilingDate(), i);
            m.setValue("id", fd.getId(), i);
            m.setValue("billid", fd.getBillId(), i);
            m.setValue("voucherid", fd.getVoucherId(), i);
            // The image number stored here is what isExist compares against on the next scan.
            m.setValue("imagenum", fd.getImageNumber(), i);
        }
    }

    /**
     * Counts records the logged-in user filed today and shows the number in the label.
     */
    private void refreshTodayFiledCount() {
        Label count = getControl("todayaccfiledcnt");
        count.setText(String.valueOf(IEPDataUtil
            .countTodayFiledData(Long.parseLong(RequestContext.getOrCreate().getUserId()))));
    }

    /**
     * Single-row batch stamping the scan time on one filing record.
     */
    private void updateFilingDataScanDate(Long filingDataId) {
        Objects.requireNonNull(filingDataId);
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[] {new Date(), filingDataId});
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_filingdata set fcreatetime = ? where fid = ?", list);
    }

    // Filing records scanned today by the user, enriched with voucher, notice voucher, image and bill numbers
    private List<FilingDataModel> getTodayScanFilingdata(long userId) {
        List<FilingDataModel> resultList = new ArrayList<>(16);
        Date now = new Date();

        String filingDataSchema = "id fillid,billid,billtype,voucherid,sendvoucherid,filingperson,filingstatus,"
            + "createtime,filingdate";
        // Lower bound inclusive and upper bound exclusive, both taken from DateUtils for the
        // current day, bracket today's createtime values.
        QFilter scanEndFilter = new QFilter("createtime", "<", DateUtils.getDataFormat(now, false));
        QFilter scanStartFilter = new QFilter("createtime", ">=", DateUtils.getDataFormat(now, true));
        QFilter scanOwnerFilter = new QFilter("scanperson", "=", userId);

        // First pass only re-links vouchers for today's unfiled records without one, so the second
        // query reads the updated voucher ids.
        try (DataSet todayFilingIds = QueryServiceHelper.queryDataSet(this.getClass().getName(), VOUFILINGDATA, "id",
            new QFilter[] {scanEndFilter, scanStartFilter, scanOwnerFilter}, "createtime desc")) {
            while (todayFilingIds.hasNext()) {
                Row filingId = todayFilingIds.next();
                checkAndReRelateVoucher(filingId.getLong("id"));
            }
        }

        try (DataSet filingDataDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), VOUFILINGDATA,
            filingDataSchema, new QFilter[] {scanEndFilter, scanStartFilter, scanOwnerFilter}, "createtime desc")) {
            // Voucher ids from today's records drive the voucher, notice voucher and bill number
            // lookups below.
            List<Long> voucherIds = DataSetHelper.extractLongColumnValues(filingDataDs, "voucherid", true);
            String voucherSelect = "id voucherid,org.id orgid, period.id periodid,"
                + "vouchertype.id vouchertypeid,billno vouchernumber,book.basecurrency bookcurrency, "
                + "vdescription vouchersummary";
            DataSet voucherInfoDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
                voucherSelect, new QFilter[] {new QFilter("id", "in", voucherIds)}, null);

            // A left join keeps records without a voucher; their voucher columns stay null.
            DataSet billInfoDs = filingDataDs
                .leftJoin(voucherInfoDs).on("voucherid", "voucherid")
                .select(
                    GLUtil.getDataSetCols(filingDataDs).toArray(new String[0]), GLUtil
                        .getDataSetCols(voucherInfoDs, new String[] {"voucherid"}).toArray(new String[0]))
                .finish();
            // Adds the notice voucher id for each voucher, again keeping rows that have none.
            DataSet noticeVoucherIdEnhanceDs = billInfoDs
                .leftJoin(GLDataUtil.buildNoticeVoucherDataset(voucherIds)).on("voucherid", "voucherid")
                .select(GLUtil.getDataSetCols(billInfoDs).toArray(new String[0]), new String[] {"noticevoucherid"})
                .finish();
            List<Long> noticeVoucherIds =
                DataSetHelper.extractLongColumnValues(noticeVoucherIdEnhanceDs, "noticevoucherid", true);
            DataSet noticeInfoDs =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id voucherid, billno noticevouchernumber",
                    new QFilter[] {new QFilter("id", "in", noticeVoucherIds)}, null);

            // Image numbers come from the image share center keyed by bill id as text, joined back
            // on billid below.
            DataSet billImageInfoDs = GLDataUtil.queryAllBillFromImageShareCenter(
                DataSetHelper.extractLongColumnValues(filingDataDs, "billid", false).stream().map(Object::toString)
                    .collect(Collectors.toList()));

            DataSet billNoDs = IEPDataUtil.buildBillNumberDs(noticeVoucherIdEnhanceDs);

            DataSet noticeVoucherNumberEnhanceDs = noticeVoucherIdEnhanceDs
                .leftJoin(noticeInfoDs).on("noticevoucherid", "voucherid")
                .select(GLUtil.getDataSetCols(noticeVoucherIdEnhanceDs).toArray(new String[0]),
                    new String[] {"noticevouchernumber"})
                .finish();
            // Adds image number and then bill number per bill id, and sorts oldest first so that
            // insert-at-top in updateList leaves the newest scan in row 0.
            DataSet targetDs = noticeVoucherNumberEnhanceDs
                .leftJoin(billImageInfoDs).on("billid", "billid")
                .select(GLUtil.getDataSetCols(noticeVoucherNumberEnhanceDs).toArray(new String[0]),
                    new String[] {"imagenumber"})
                .finish()
                .leftJoin(billNoDs).on("billid", "billid")
                .select(GLUtil.getDataSetColsAdd(noticeVoucherNumberEnhanceDs, new String[] {"imagenumber"}).toArray(new String[0]),
                    new String[] {"billno"})
                .finish()
                .orderBy(new String[] {"createtime asc"});

            try {
                // Left-joined id columns are null when nothing matched, so each is set on the
                // model only when present.
                targetDs.forEach(row -> {
                    FilingDataModel m = new FilingDataModel();
                    resultList.add(m);
                    m.setId(row.getLong("fillid"));
                    m.setBillId(row.getLong("billid"));
                    m.setBillNo(row.getString("billno"));
                    m.setImageNumber(row.getString("imagenumber"));
                    m.setBillType(row.getString("billtype"));
                    m.setFiling(row.getString("filingstatus"));
                    m.setFilingPerson(row.getLong("filingperson"));
                    m.setFilingDate(row.getDate("filingdate"));

                    m.setVoucherNo(row.getString("vouchernumber"));
                    Long periodId = row.getLong("periodid");
                    if (Objects.nonNull(periodId)) {
                        m.setPeriod(periodId);
                    }
                    Long orgId = row.getLong("orgid");
                    if (Objects.nonNull(orgId)) {
                        m.setOrgId(orgId);
                    }
                    m.setVdesc(row.getString("vouchersummary"));
                    Long voucherTypeId = row.getLong("vouchertypeid");
                    if (Objects.nonNull(voucherTypeId)) {
                        m.setVoucherType(voucherTypeId);
                    }
                    Long voucherId = row.getLong("voucherid");
                    if (Objects.nonNull(voucherId)) {
                        m.setVoucherId(voucherId);
                    }

                    m.setVoucherSendNo(row.getString("noticevouchernumber"));
                });
                return resultList;
            } finally {
                // The final joined dataset is closed here whether mapping succeeds or throws;
                // filingDataDs is closed by the try-with-resources.
                if (targetDs != null) {
                    targetDs.close();
                }
            }
        }
    }
}
