/*
 * Tests the edit form of an execution schema. It covers the licence gate and the save button in
 * the message centre, the display of a loaded schema, the state of new and copied schemas, and
 * creating a scheduling plan with its job. It also covers editing operations, likes, organisation
 * picking, the save checks in order, and the writes to the plan and job on save and close. Each
 * test resets the stub database and host, loads the same script and sets the current user to
 * 100001.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;

class IntellExceSchemaEditTest {

    private static final String FORM = "gl_intellexecschema";
    private static final String FILTER = "{\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"value\":[{\"value\":\"C\"}]}]}";
    /**
     * The message that the licence check for PRO_IEP gives, used to recognise the gate's refusal
     * and its messages.
     */
    private static final String NO_LICENCE = LicenseServiceHelper.checkPerformGroup("PRO_IEP").getMsg();

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        StubDb.runScript("schemabill/schemabill.sql");
        RequestContext.get().setCurrUserId(100001L);
    }

    /** Starts the bill behind the licence gate (preOpenForm refuses it), with opening parameters in pairs. */
    private static FormView start(Object pk, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        if (pk != null) {
            p.setPkId(pk);
            // A given pk opens the saved schema in edit status; without one a new schema is
            // created.
            p.setStatus(OperationStatus.EDIT);
        }
        // Parameters come as name-value pairs, e.g. start(2001L, "apptype", "mcenter") sets
        // apptype to mcenter.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p, null, true);
    }

    /**
     * Returns the first column of the first row, or null when there is no row; a SQLException is
     * rethrown unchecked.
     */
    private static String q(String sql) {
        try (Statement s = StubDb.connection().createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects one field's value from every row of the given entry, in row order.
     */
    private static List<Object> column(IDataModel m, String field, String entry) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < m.getEntryRowCount(entry); i++) {
            values.add(m.getValue(field, i));
        }
        return values;
    }

    @Test
    void gateRefusesAndMessageCentreHidesSaveWithoutPermission() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        // An ordinary open is refused at preOpenForm, returns null and leaves only the cancel
        // message with the licence text.
        assertNull(Host.open(p));
        assertEquals(List.of("[" + FORM + "] open cancelled: " + NO_LICENCE), Host.drain());

        // Opened from the message centre without the permission item, the save bar is hidden.
        assertFalse(start(2001L, "apptype", "mcenter").visibility().get("bar_save"));
        StubDb.format("insert into t_stub_perm (fuserid, fentity, fpermitem) values (100001, '" + FORM + "', '47156aff000000ac')");
        // Once the user holds the permission item, the save bar's visibility is left untouched, so
        // no entry exists for it.
        assertNull(start(2001L, "apptype", "mcenter").visibility().get("bar_save"));
    }

    @Test
    void loadShowsNamesBatchSizesChannelsUserCardAndPlan() {
        FormView v = start(2001L);
        IDataModel m = v.getModel();

        assertEquals(List.of("审核", "生成凭证", "提交"), column(m, "opertitle", "operationentry"));
        assertEquals(List.of("测试应付单", "测试应付单", "测试应付单"), column(m, "bussinessname", "operationentry"));
        // Batch sizes per row: both audit and submit keep 50, while the voucher generation row
        // shows 10000.
        assertEquals(List.of(50, 10000, 50), column(m, "eachbatchsize", "operationentry"));
        assertEquals(List.of("email", "mcenter", "yunzhijia"), ((ComboEdit) v.getControl("notificationtypes")).getComboItems()
                .stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // The user card shows the name and department of the person on the card and a like count
        // of 2.
        assertEquals("李四", ((Label) v.getControl("personname")).getText());
        assertEquals("销售部", ((Label) v.getControl("persondpt")).getText());
        assertEquals("2", ((Label) v.getControl("fabulous")).getText());
        assertEquals("每天1:00执行", m.getValue("exceplan"));
        // Filling in the display on load does not mark the model changed.
        assertFalse(m.getDataChanged());
    }

    @Test
    void newAndCopiedSchemaGetKeyDisabledPanelsAndOrgAreaState() {
        FormView created = start(null);
        // A new schema already has a non-zero id when it opens, which the plan parameters below
        // rely on.
        assertNotEquals(0L, created.getModel().getValue("id"));
        // The panels are disabled on a new schema. A copy differs only in advconap1, which is
        // enabled, and it shows the organisation toolbar that a new schema hides.
        assertEquals(Map.of("conentpanel", false, "titleapanel", false, "advconap1", false), created.enablement());
        assertFalse(created.visibility().get("orgtoolbarap"));
        assertTrue(created.shown().contains("message: " + NO_LICENCE));

        // Copying from 2001 brings along its three operation rows.
        FormView copied = start(null, FormView.COPY_FROM, 2001L);
        assertEquals(3, copied.getModel().getEntryRowCount("operationentry"));
        assertEquals(Map.of("conentpanel", false, "titleapanel", false, "advconap1", true), copied.enablement());
        assertTrue(copied.visibility().get("orgtoolbarap"));
        assertTrue(copied.shown().contains("message: " + NO_LICENCE));
    }

    @Test
    void planIsCreatedWithItsTaskAndWrittenBack() {
        FormView v = start(null);
        v.getModel().setValue("executor", 100002L);
        v.click("exceplan");
        FormView plan = Host.current();
        assertEquals("sch_schedule", plan.getFormId());
        long id = (Long) v.getModel().getValue("id");
        assertEquals("{\"intellSchemaidList\":[{\"Id\":" + id + "}]}", plan.getFormShowParameter().getCustomParam("paramjsonstr"));

        plan.getModel().setValue("number", "PLAN9");
        plan.getModel().setValue("name", "计划九");
        // A 200-character description is set so that the write-back below can be checked.
        plan.getModel().setValue("txtdesc", "每".repeat(200));
        plan.getModel().setValue("endtime", "2030-01-01");
        plan.doOperation("save");

        IDataModel m = v.getModel();
        String planId = (String) m.getValue("sheduleplanid");
        // The plan text is cut to its first 150 characters and "..." is appended; the localized
        // field gets the same text.
        assertEquals("每".repeat(150) + "...", m.getValue("exceplan"));
        assertEquals(m.getValue("exceplan"), m.getValue("exceplanlang"));
        assertEquals("2030-01-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) m.getValue("endtime")));
        // The plan's end time and a failure retry strategy of "0" are written back to the schema.
        assertEquals("0", m.getValue("failretrystrategy"));
        String job = q("select fjob from t_sch_schedule where fid = '" + planId + "'");
        // The job created for the plan runs the task class IntellExceTask under task define in app
        // iep.
        assertEquals("kd.fi.iep.task.IntellExceTask", q("select d.fclassname from t_sch_job j join t_sch_taskdefine d"
                + " on d.fid = j.ftaskclassname and d.fappid = 'iep' where j.fid = '" + job + "'"));
        assertEquals(plan.getFormShowParameter().getCustomParam("paramjsonstr"), q("select fparams from t_sch_job where fid = '" + job + "'"));
        // The job runs as 100002, the executor chosen on the schema, and carries the same schema
        // id JSON as its parameters.
        assertEquals("100002", q("select frunbyuserid from t_sch_job where fid = '" + job + "'"));
    }

    @Test
    void deletedPlanGivesTipAndNewPlan() {
        // The schedule behind schema 2001 is removed before the schema is opened.
        StubDb.format("delete from t_sch_schedule");
        FormView v = start(2001L);
        v.click("exceplan");
        BillShowParameter p = (BillShowParameter) Host.current().getFormShowParameter();

        assertTrue(v.shown().contains("tip: 智能方案依赖的调度计划已被删除，请重新设置调度计划。"));
        // Instead of editing the missing plan, a new one is opened with task define TD1 and a
        // stop-range start of 32400.
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals("TD1", p.getCustomParam("taskdefineid"));
        assertEquals(32400, ((Number) p.getCustomParam("stoptimerange_starttime")).intValue());
    }

    @Test
    void operationsAreAddedEditedAndDeleted() {
        FormView v = start(2001L);
        IDataModel m = v.getModel();
        v.click("addimg");
        FormView dialog = Host.current();
        // The operation dialog receives the schema's app, IEPAPP.
        assertEquals("IEPAPP", ((Map<?, ?>) dialog.getFormShowParameter().getCustomParam("initdata")).get("appid"));
        dialog.getModel().setValue("bussiness", "iep_oppayable");
        dialog.getModel().setValue("oper", "save");
        dialog.getModel().setValue("eachbatchsize", 20);
        dialog.click("btnok");
        // The new operation is appended as the fourth row and shows the caption 保存.
        assertEquals(List.of("audit", "generatevoucher", "submit", "save"), column(m, "oper", "operationentry"));
        assertEquals("保存", m.getValue("opertitle", 3));

        m.setEntryCurrentRowIndex("operationentry", 1);
        // With row 1 current, this panel opens the edit dialog for that row, and the dialog
        // receives the row's stored filter.
        v.click("cardentryflexpanelap6");
        dialog = Host.current();
        assertEquals(FILTER, ((Map<?, ?>) dialog.getFormShowParameter().getCustomParam("initdata")).get("datafilter"));
        dialog.getModel().setValue("eachbatchsize", 300);
        dialog.click("btnok");
        // Only row 1 changes: 50 becomes 300.
        assertEquals(List.of(50, 300, 50, 20), column(m, "eachbatchsize", "operationentry"));

        ((CardEntry) v.getControl("operationentry")).getEntryState().setFocusRow(2);
        // The focused row, 2 (submit), is deleted, and the rows after it move up.
        v.click("deleteoper");
        assertEquals(List.of("audit", "generatevoucher", "save"), column(m, "oper", "operationentry"));
    }

    @Test
    void likeGoesToThePersonOnTheCardOnceADayButNotFromHimself() {
        // the card of a saved schema shows its modifier (100002), not its creator
        StubDb.format("update t_gl_intellexecschema set fcreatorid = 100001 where fid = 2001");
        // The card shows 100002 and the current user is 100001, so the like is allowed.
        FormView v = start(2001L);
        v.click("fabulousimage");
        // The second click on the same day adds nothing, so the count goes from 2 to 3.
        v.click("fabulousimage");
        assertEquals("3", ((Label) v.getControl("fabulous")).getText());
        RequestContext.get().setCurrUserId(100002L);
        // 100002 liking from his own card adds no row, so the table still holds three in total.
        start(2001L).click("fabulousimage");

        assertEquals("1", q("select count(*) from t_gl_fabulous where fthumbupuserid = 100001 and fbythumbupuserid = 100002"));
        assertEquals("3", q("select count(*) from t_gl_fabulous"));
    }

    @Test
    void orgsAreAddedWithoutDuplicatesAndPickerHidesThem() {
        FormView v = start(2001L);
        // The second pick repeats organisation 1 together with 2, yet row 1 is added only once,
        // giving ids 11 and 12.
        for (int[] picked : new int[][] {{1}, {1, 2}}) {
            v.itemClick("addorg");
            ListView orgs = (ListView) Host.current();
            orgs.select(picked);
            orgs.close();
        }
        assertEquals(List.of(11L, 12L), column(v.getModel(), "orgid", "orgentryentity").stream()
                .map(o -> ((DynamicObject) o).getPkValue()).collect(Collectors.toList()));

        // The F7 picker on row 0 filters out the organisations already in the entry.
        v.f7("orgid", 0);
        assertEquals("[id not in [11, 12]]", ((ListView) Host.current()).filters().toString());
    }

    @Test
    void saveChecksRefuseInOrderWithTheirMessages() {
        FormView v = start(null);
        IDataModel m = v.getModel();
        List<Runnable> fixes = List.of(() -> m.setValue("number", "R001"), () -> m.setValue("name", "机器人二号"),
                () -> m.setValue("executor", 100001L), () -> m.setValue("sheduleplanid", "S1"),
                () -> m.setValue("notificationusers", new Object[] {100001L}), () -> m.setValue("notificationtypes", ",email,"),
                () -> m.createNewEntryRow("operationentry"), () -> {
                    m.setValue("bussiness", "iep_oppayable", 0);
                    m.setValue("oper", "audit", 0);
                    m.createNewEntryRow("operationentry");
                    m.setValue("bussiness", "iep_oppayable", 1);
                    m.setValue("oper", "audit", 1);
                }, () -> m.setValue("oper", "submit", 1), () -> m.setValue("number", "R002"));
        // Messages from opening are cleared so that only those of the saves are compared.
        v.shown().clear();
        // Eleven saves are made: this one and one after each fix, and every fix answers the
        // message of the save before it.
        v.doOperation("save");
        for (Runnable fix : fixes) {
            fix.run();
            v.doOperation("save");
        }

        // The expected list skips cancel lines. 请添加操作 appears both before and after the
        // notification type is set, and R001 fails as an existing number until R002 is used.
        assertEquals(List.of("tip: 编码不能为空。", "tip: 名称不能为空。", "tip: 执行人不能为空。", "tip: 执行计划不能为空。",
                "error: 请添加操作。", "tip: 请选择消息发送方式。", "error: 请添加操作。", "error: 第1行数据不完整。",
                "error: 【执行操作】中存在重复数据，行号：2", "tip: 机器人编码已存在，请修改。", "operation save succeeded"),
                v.shown().stream().filter(s -> !s.startsWith("operation save cancelled")).collect(Collectors.toList()));
    }

    @Test
    void saveMovesFiltersRenamesPlanUpdatesJobAndCloseDropsUnsavedPlan() {
        FormView v = start(2001L);
        v.getModel().setValue("name", "机器人改名");
        v.getModel().setValue("executor", 100001L);
        v.doOperation("save");

        // Saving renames schedule S1 after the schema.
        assertEquals("机器人改名", q("select fname from t_sch_schedule where fid = 'S1'"));
        // Job J1 is updated to the new name, runs as the new executor 100001 in zh_CN, and does
        // not run concurrently.
        assertEquals("机器人改名|iep_myapp|TD1|100001|zh_CN|FALSE", q("select fname || '|' || fclassname || '|' || ftaskclassname"
                + " || '|' || frunbyuserid || '|' || frunbylang || '|' || frunconcurrent from t_sch_job where fid = 'J1'"));
        // The operation row's filter ends up in fdatafilter_tag, and nothing follows the bar for
        // fdatafilter.
        assertEquals(FILTER + "|", q("select fdatafilter_tag || '|' || fdatafilter from t_gl_schema_oper where fentryid = 20011"));

        FormView unsaved = start(null);
        unsaved.getModel().setValue("sheduleplanid", "S1");
        unsaved.close();
        // Closing a new schema without saving deletes the schedule S1 it was pointed at, leaving
        // no schedules.
        assertEquals("0", q("select count(*) from t_sch_schedule"));
    }
}
