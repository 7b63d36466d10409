/*
 * Exercises the three execution-log list forms against rows loaded from loglists/logs.sql. Each
 * test resets the stub database and host and opens a list through list(). It then checks the rows,
 * filters and button visibility, and the messages or form opens that each action records in
 * shown(). The scheme summary tests cover the live progress text taken from IntellSchemeExecInfo,
 * the per-scheme fail count, the repair button and the hyperlinks. The detail tests cover the
 * licence gate and navigation to source bills, vouchers and schemes. Progress registered for
 * scheme 2001 is removed after each test.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.fi.iep.info.IntellSchemeExecInfo;

/** The three execution-log lists (gl_intelschemasumlog, gl_intellopersumlog, iep_intellexecdetaillog) on loglists/logs.sql. */
class LogListsTest {

    /**
     * Suffix the host appends to each "shows form" record for a form opened as a new main tab
     * page; expected texts join it on.
     */
    private static final String TAB = " [MainNewTabPage in _submaintab_]";

    @BeforeEach
    void clean() {
        // Reset comes before the script, so each test sees only the rows the script inserts.
        StubDb.reset();
        Host.reset();
        StubDb.runScript("loglists/logs.sql");
    }

    @AfterEach
    void forgetProgress() {
        // Drops the progress entry registered for scheme 2001, so its live text cannot turn up in
        // a later test's executedetails column.
        IntellSchemeExecInfo.removeIntellExecInfo(2001L);
    }

    /**
     * Opens a bos_list of the given entity. Both custom params are set only when schemaId is
     * non-null, matching what the scheme summary list passes when it opens the detail list. With
     * behindPreOpen false, a gated list's open is cancelled and null comes back. With true, it
     * opens and shows the licence message instead.
     */
    private static ListView list(String entity, boolean behindPreOpen, Object schemaId, Object sumLogId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        if (schemaId != null) {
            p.getCustomParams().put("intelschemaid", schemaId);
            p.getCustomParams().put("intelschemasumlogid", sumLogId);
        }
        return (ListView) Host.open(p, null, behindPreOpen);
    }

    /**
     * Reads one field from each loaded row in display order, so one assertion checks both order
     * and values.
     */
    private static List<Object> column(ListView v, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : v.rows()) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * The most recent message or form open; get(-1) throws if nothing was shown.
     */
    private static String last(FormView v) {
        return v.shown().get(v.shown().size() - 1);
    }

    /**
     * Reads the stored count straight from the table, so repair's write is checked apart from what
     * the list displays; the id must match a row or getInt fails.
     */
    private static int failSum(long sumLogId) throws Exception {
        try (PreparedStatement st = StubDb.connection().prepareStatement("select ffailsumquantity from t_gl_intellschemasumlog where fid = ?")) {
            st.setLong(1, sumLogId);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void schemaSumLogListShowsLiveDetailsAndOneFailSumPerSchema() {
        // Scheme 2001 owns logs 3004, 3002 and 3001 and scheme 2002 owns 3003; the live text
        // replaces the stored details of 3004, the first row.
        IntellSchemeExecInfo.createIntellExecInfo(2001L).setExecDetails("正在执行：凭证 审核，已处理1/2张。");
        ListView v = list("gl_intelschemasumlog", false, null, null);

        assertEquals(List.of(3004L, 3002L, 3003L, 3001L), column(v, "id"));
        assertEquals(List.of("正在执行：凭证 审核，已处理1/2张。", "done", "failed", "done"), column(v, "executedetails"));
        // The count appears only on each scheme's newest log (3004 and 3003); 3002 and 3001 show
        // null although failSum reads 7 and 6 from their stored rows.
        assertEquals(Arrays.asList(9, null, 5, null), column(v, "failsumquantity"));
        // no column that nothing writes
        assertNull(v.rows().get(0).getDataEntityType().getProperties().get("number"));
        assertFalse(v.visibility().get("btn_repair"));
        // Only the second key combination reveals the repair button; the first leaves it hidden.
        v.customEvent("shortCuts", "[16,75]");
        assertFalse(v.visibility().get("btn_repair"));
        v.customEvent("shortCuts", "[16,77]");
        assertTrue(v.visibility().get("btn_repair"));
    }

    @Test
    void failSumRestartsOnEachLoad() {
        ListView v = list("gl_intelschemasumlog", false, null, null);
        // Rows are numbered from 1: this deletes 3004, which makes 3002 the newest log of scheme
        // 2001 and shows its stored 7.
        v.select(1);
        v.invokeOperation("delete");
        // After the newest SCH001 log is gone, SCH002's only log moves up and still shows its count.
        assertEquals(List.of(3002L, 3003L, 3001L), column(v, "id"));
        assertEquals(Arrays.asList(7, 5, null), column(v, "failsumquantity"));
        // Refresh gives the same counts, so which log is newest per scheme is worked out again on
        // each load.
        v.invokeOperation("refresh");
        assertEquals(Arrays.asList(7, 5, null), column(v, "failsumquantity"));
    }

    @Test
    void schemaSumLogHyperlinksOpenSchemaOperationAndDetailLogs() {
        ListView v = list("gl_intelschemasumlog", false, null, null);
        // Row 3 is log 3003, whose scheme is 2002.
        v.hyperlink("intelschemaid_number", 3);
        assertTrue(v.shown().contains("shows form gl_intellexecschema id 2002" + TAB));
        // Status opens the detail list with both ids as params only; the fail count on row 1
        // instead filters the scheme's details to those with a source bill.
        v.hyperlink("execstatus", 2);
        assertTrue(v.shown().contains("shows form bos_list (list of iep_intellexecdetaillog)" + TAB + " params {intelschemaid=2001, intelschemasumlogid=3002}"));
        v.hyperlink("failsumquantity", 1);
        assertTrue(v.shown().contains("shows form bos_list (list of iep_intellexecdetaillog) filters [intelschemaid = 2001, srcbillid != 0]"
                + TAB + " params {intelschemaid=2001}"));
        // The quantity link on row 2 filters the operation summary list to log 3002 and makes that
        // list Host.current().
        v.hyperlink("quantity", 2);
        assertEquals("shows form bos_list (list of gl_intellopersumlog) filters [schemasumlogid = 3002]" + TAB, last(v));
        ListView oper = (ListView) Host.current();
        assertEquals(List.of(4001L, 4002L), column(oper, "id"));
        assertEquals(List.of("业务单据", "凭证"), column(oper, "bussiness"));
        assertEquals(List.of("生成凭证", "审核"), column(oper, "oper"));

        oper.hyperlink("intelschemaid_number", 2);
        assertEquals("shows form gl_intellexecschema id 2001" + TAB, oper.shown().get(oper.shown().size() - 1));
        // Inside the operation list, the status link narrows the details to one operation log and
        // keeps the scheme and summary-log params.
        oper.hyperlink("execstatus", 2);
        assertEquals("shows form bos_list (list of iep_intellexecdetaillog) filters [opersumlogid = 4002]" + TAB
                + " params {intelschemaid=2001, intelschemasumlogid=3002}", last(oper));
    }

    @Test
    void repairRecountsTheSchemasBillFailuresIntoItsNewestLog() throws Exception {
        ListView v = list("gl_intelschemasumlog", false, null, null);
        // Repair needs exactly one selected row: none and two rows both get the same tip and leave
        // 3004's count at 9.
        v.itemClick("btn_repair");
        assertEquals("tip: 请选择一条数据进行操作。", last(v));
        v.select(1, 3);
        v.itemClick("btn_repair");
        assertEquals("tip: 请选择一条数据进行操作。", last(v));
        assertEquals(9, failSum(3004));

        // Row 4 is 3001, an older log of scheme 2001. The recount still lands in 3004, the
        // scheme's newest log, dropping it from 9 to 4. Logs 3002 and 3001 keep 7 and 6.
        v.select(4);
        v.itemClick("btn_repair");
        assertEquals("success: 方案累计错误数据修正成功。", last(v));
        assertEquals(4, failSum(3004));
        assertEquals(7, failSum(3002));
        assertEquals(6, failSum(3001));
        // SCH002 has one detail of a bill and one of a whole batch (srcbillid 0): only the first counts.
        v.select(3);
        v.itemClick("btn_repair");
        assertEquals(1, failSum(3003));
    }

    @Test
    void detailLogListIsGatedAndTakesItsFiltersFromTheOpeningParams() {
        // The licence check cancels the open, so Host.open returns null and the cancellation
        // appears in Host.drain().
        assertNull(list("iep_intellexecdetaillog", false, 2001L, 3002L));
        assertTrue(Host.drain().stream().anyMatch(s -> s.contains("open cancelled: 未获得许可分组[PRO_IEP]的授权")));

        // Opened past the pre-open step, the list adds an always-false filter after the param
        // filters, so it loads no rows.
        ListView v = list("iep_intellexecdetaillog", true, 2001L, 3002L);
        assertTrue(v.shown().contains("message: 未获得许可分组[PRO_IEP]的授权，不能使用此功能。"));
        assertEquals("[intelschemaid = 2001, schemasumlogid = 3002, 1 != 1]", v.filters().toString());
        assertEquals(0, v.rows().size());
        // A search rebuilds the filters: the summary-log id is dropped, but the scheme id and the
        // always-false gate stay.
        v.search();
        assertEquals("[intelschemaid = 2001, 1 != 1]", v.filters().toString());

        // Counts the shown entries first, so only what the next operation adds is compared.
        int shown = v.shown().size();
        v.invokeOperation("execbillope");
        assertEquals(List.of("operation execbillope succeeded", "message: 未获得许可分组[PRO_IEP]的授权，不能使用此功能。", "0 row(s)",
                "operation refresh succeeded"), v.shown().subList(shown, v.shown().size()));
    }

    @Test
    void detailLogHyperlinksOpenSourceBillVoucherAndSchema() {
        ListView v = list("iep_intellexecdetaillog", true, null, null);
        // The source bill opens in EDIT status; detail 5006's source is an org record, 5004's bill
        // type lacks a number field and 9999 has no row.
        v.hyperlinkPk("srcbillnumber", 5002L, 0);
        assertEquals("shows form stub_bizbill id 6002" + TAB, last(v));
        assertEquals(OperationStatus.EDIT, Host.current().getFormShowParameter().getStatus());
        v.hyperlinkPk("srcbillnumber", 5006L, 0);
        assertEquals("shows form bos_org id 100" + TAB, last(v));
        v.hyperlinkPk("srcbillnumber", 5004L, 0);
        assertEquals("tip: 找不到该来源单据编码字段", last(v));
        v.hyperlinkPk("srcbillnumber", 9999L, 0);
        assertEquals("tip: 该来源单据不存在", last(v));

        // The target link opens the voucher of detail 5001 but refuses 5002, whose target has no
        // number field.
        v.hyperlinkPk("targetbillnumber", 5001L, 0);
        assertEquals("shows form gl_voucher id 7001" + TAB, last(v));
        v.hyperlinkPk("targetbillnumber", 5002L, 0);
        assertEquals("tip: 找不到该目标单据编码字段", last(v));

        v.hyperlinkPk("intelschemanumber", 5005L, 0);
        assertEquals("shows form gl_intellexecschema id 2002" + TAB, last(v));
    }
}
