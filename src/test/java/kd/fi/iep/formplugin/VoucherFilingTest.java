/*
 * Drives the voucher filing card and the scan form against filing/filing.sql, with the current
 * user set to 100001. Setting the input field to an image number scans it, adding or relinking
 * rows in t_gl_filingdata and in the form's entry grid. Tests then select grid rows and run
 * filing, unfiling, relation-voucher, print and hyperlinks. They check both the database rows and
 * the messages the view records. The SQL helpers insert fixtures and render results as
 * space-joined strings, so whole result sets compare as lists.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;

class VoucherFilingTest {

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        StubDb.runScript("filing/filing.sql");
        // The card counts, and the scan form lists, only records scanned by this user.
        RequestContext.get().setCurrUserId(100001L);
    }

    @Test
    void cardCountsTodaysScansAndOpensThemInTheScanForm() throws Exception {
        // Only records 1 and 2 are today's scans by user 100001: record 3 is a day old and record
        // 4 another user's. The card therefore shows 2. Record 1 is two seconds older, so the grid
        // lists it last.
        sql("insert into t_gl_filingdata (fid, fbillid, fbilltype, fvoucherid, fsendvoucherid, ffilingstatus, fscanpersonid, fcreatetime) values"
                + " (1, 3001, 'stub_bizbill', 7001, 0, '2', 100001, DATEADD('SECOND', -2, CURRENT_TIMESTAMP)),"
                + " (2, 3003, 'stub_bizbill', 0, 0, '2', 100001, CURRENT_TIMESTAMP),"
                + " (3, 3004, 'stub_bizbill', 0, 0, '2', 100001, DATEADD('DAY', -1, CURRENT_TIMESTAMP)),"
                + " (4, 3002, 'stub_bizbill', 7002, 0, '2', 100002, CURRENT_TIMESTAMP)");
        FormView card = open("gl_voucherfiling");
        assertEquals("2", ((Label) card.getControl("count")).getText());

        // Clicking the count opens the scan form flagged to preload today's scans; the scan
        // operation opens it without the flag and with an empty grid.
        card.click("count");
        FormView scan = Host.current();
        assertEquals("gl_voucherscan", scan.getFormId());
        assertEquals(Boolean.TRUE, scan.getFormShowParameter().getCustomParams().get("isshowtodayscan"));
        // today's scans of the user, the oldest last, with voucher, notice voucher, image and bill numbers
        assertEquals(List.of("BB-003 IMG003 null null 0", "BB-001 IMG001 记-001 记-003 7001"), grid(scan));

        scan.close();
        card.invokeOperation("scan");
        assertEquals("gl_voucherscan", Host.current().getFormId());
        assertEquals(0, Host.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void scanningImageNumbersCreatesFilingRecords() throws Exception {
        FormView v = open("gl_voucherscan");
        // Bill 3002 behind IMG002 has two vouchers and gets a record for each. Bill 3003 has none,
        // so it is stored with voucher 0. The repeated IMG001, then NOPE, IMG777 and IMG009 each
        // add a tip and no record.
        scan(v, "IMG001", "IMG002", "IMG003", "IMG001", "NOPE", "IMG777", "IMG009");

        assertEquals(List.of("3001 7001 7003 2 100001", "3002 7002 0 2 100001", "3002 7006 0 2 100001", "3003 0 0 2 100001"),
                rows("select fbillid, fvoucherid, fsendvoucherid, ffilingstatus, fscanpersonid from t_gl_filingdata order by fbillid, fvoucherid"));
        // Newest scans come first in the grid.
        assertEquals(List.of("BB-003 IMG003 null null 0", "BB-002 IMG002 记-006 null 7006", "BB-002 IMG002 记-002 null 7002",
                "BB-001 IMG001 记-001 记-003 7001"), grid(v));
        assertEquals(List.of("tip: 该编码已扫描过。", "tip: 找不到对应单据。", "tip: 找不到对应单据。",
                "tip: 系统找不到该单据，请检查单据是否来自第三方系统。"), v.shown());
        // The input field is cleared after each scan.
        assertEquals("", v.getModel().getValue("input"));
    }

    @Test
    void rescanRelinksTheRecordAndRefreshesItsScanTime() throws Exception {
        // An older record for bill 3003 from another user, with no voucher; the tracker row links
        // that bill to voucher 7005.
        sql("insert into t_gl_filingdata (fid, fbillid, fbilltype, fvoucherid, fsendvoucherid, ffilingstatus, fscanpersonid, fcreatetime)"
                + " values (1, 3003, 'stub_bizbill', 0, 0, '2', 100002, '2024-01-01 10:00:00')");
        sql("insert into t_ai_daptracker (fid, fsourcebillid, fbilltype, fvoucherid) values (9005, 3003, 'stub_bizbill', 7005)");
        FormView v = open("gl_voucherscan");
        scan(v, "IMG003");

        // Rescanning updates record 1 in place: it takes voucher 7005, keeps scan person 100002
        // and gets a scan time within the last minute.
        assertEquals(List.of("1 7005 100002 true"),
                rows("select fid, fvoucherid, fscanpersonid, fcreatetime > DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) from t_gl_filingdata"));
        assertEquals(List.of("BB-003 IMG003 记-005 null 7005"), grid(v));
    }

    @Test
    void filingAndUnfilingSkipRowsTheyCannotChange() throws Exception {
        FormView v = open("gl_voucherscan");
        scan(v, "IMG001", "IMG002", "IMG003");
        // Removes voucher 7006, so the record still pointing at it fails filing.
        sql("delete from t_gl_voucher where fid = 7006");
        IDataModel m = v.getModel();

        // Grid rows by index: 0 BB-003 (no voucher), 1 BB-002 with 7006, 2 BB-002 with 7002, 3
        // BB-001. Filing all four files rows 2 and 3. Filing row 3 again fails as already filed.
        select(v);
        v.invokeOperation("filing");
        select(v, 0, 1, 2, 3);
        v.invokeOperation("filing");
        select(v, 3);
        v.invokeOperation("filing");
        assertEquals(List.of("tip: 请选择一条数据进行操作。", "operation filing cancelled",
                "message: 归档成功2条，失败2条。 (BB-003:单据未关联凭证。\nBB-002该单据关联总账凭证记录不存在[ID=7006]，可能凭证记录已经被删除。\n)",
                "message: 归档成功0条，失败1条。 (BB-001:单据已归档。\n)"), messages(v));
        // Filed records get status 1, the filer and a date; bill 3003 keeps status 2 and no filer.
        assertEquals(List.of("3001 1 100001 true", "3002 1 100001 true", "3003 2 0 false"), rows("select fbillid, ffilingstatus,"
                + " ffilingpersonid, ffilingdate is not null from t_gl_filingdata where fvoucherid <> 7006 order by fbillid"));
        assertEquals("1", m.getValue("isfiling", 2));
        // Today's filed count covers the two filed records and drops to 1 after unfiling.
        assertEquals("2", ((Label) v.getControl("todayaccfiledcnt")).getText());

        // Row 0 was never filed and fails; row 2 returns to status 2 with filer and date cleared.
        select(v, 0, 2);
        v.invokeOperation("unfiling");
        assertEquals("message: 反归档成功1条，失败1条。 (BB-003:单据未进行归档。\n)", last(v));
        assertEquals(List.of("3002 2 0 null"), rows("select fbillid, ffilingstatus, ffilingpersonid, ffilingdate from t_gl_filingdata where fvoucherid = 7002"));
        assertNull(m.getValue("filedate", 2));
        assertEquals("1", ((Label) v.getControl("todayaccfiledcnt")).getText());
    }

    @Test
    void relationVoucherRefusalsAndThePicker() throws Exception {
        FormView v = open("gl_voucherscan");
        scan(v, "IMG001", "IMG002", "IMG003", "IMG004");
        // Files row 4 so that it can be refused below as already filed.
        select(v, 4);
        v.invokeOperation("filing");

        // The three refusals are: two rows selected, a filed row, and a row whose bill already
        // produced a voucher. Index 0 of the messages is the filing result.
        select(v, 0, 1);
        v.invokeOperation("relationvoucher");
        select(v, 4);
        v.invokeOperation("relationvoucher");
        select(v, 2);
        v.invokeOperation("relationvoucher");
        assertEquals(List.of("tip: 不允许批量关联凭证，请选择一条数据进行操作。", "tip: 已归档的单据不允许修改关联凭证。",
                "tip: 当前单据已经生成凭证，不支持关联凭证。"), messages(v).subList(1, 4));

        // bill BB-003 of a non-accounting org: vouchers of the accounting org it belongs to, made by hand
        select(v, 1);
        v.invokeOperation("relationvoucher");
        ListView picker = (ListView) Host.current();
        assertEquals("gl_voucherf7list", picker.getFormId());
        assertEquals(2, picker.rows().size());
        // Picking the second voucher links voucher 7004 to bill 3003 when the picker closes, and
        // the grid row shows its number.
        picker.select(1);
        picker.close();
        assertEquals(List.of("3003 7004 0"), rows("select fbillid, fvoucherid, fsendvoucherid from t_gl_filingdata where fbillid = 3003"));
        assertEquals("记-004", v.getModel().getValue("voucherno", 1));

        // the picker leaves out the row's own voucher; a voucher linked to another record is refused
        v.invokeOperation("relationvoucher");
        // Reopening for the same row lists one voucher fewer, since 7004 is now that row's own
        // voucher.
        assertEquals(1, ((ListView) Host.current()).rows().size());
        Host.current().close();
        // Row 0 holds bill 3004's record; the voucher picked for it is refused and the record
        // keeps voucher 0.
        select(v, 0);
        v.invokeOperation("relationvoucher");
        picker = (ListView) Host.current();
        picker.select(1);
        picker.close();
        assertEquals("tip: 该凭证已被关联，请重新选择。", last(v));
        assertEquals(List.of("3004 0"), rows("select fbillid, fvoucherid from t_gl_filingdata where fbillid = 3004"));
    }

    @Test
    void printAndHyperlinksOpenVouchersAndBills() {
        FormView v = open("gl_voucherscan");
        scan(v, "IMG001", "IMG003");

        // Row 0 is BB-003 with no voucher, so printing it alone has nothing to print. With row 1
        // added, the preview gets only voucher 7001.
        select(v, 0);
        v.itemClick("print");
        select(v, 0, 1);
        v.itemClick("print");
        EntryGrid grid = v.getControl("entryentity");
        // Hyperlinks act on the current row, so it is set before each one; the vdesc link adds
        // nothing to shown().
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        grid.fireHyperLink("voucherno", 1);
        v.getModel().setEntryCurrentRowIndex("entryentity", 0);
        grid.fireHyperLink("billno", 0);
        grid.fireHyperLink("vdesc", 0);

        List<String> shown = v.shown();
        assertEquals("tip: 没有需要打印的凭证。", shown.get(0));
        assertTrue(shown.get(1).startsWith("shows form bos_printpreview [MainNewTabPage] params {src="), shown.get(1));
        assertTrue(shown.get(1).endsWith("template=gl_voucher_default_prt_s&pks=7001}"), shown.get(1));
        assertEquals(List.of("shows form gl_voucher id 7001 [MainNewTabPage]", "shows form stub_bizbill id 3003 [MainNewTabPage]"),
                shown.subList(2, shown.size()));
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return Host.open(p);
    }

    /**
     * Each value set into input is handled as one scan.
     */
    private static void scan(FormView v, String... imageNumbers) {
        for (String n : imageNumbers) {
            v.getModel().setValue("input", n);
        }
    }

    /**
     * Selects the given grid rows and makes the first one current; with no rows, nothing is
     * selected and row 0 becomes current.
     */
    private static void select(FormView v, int... rows) {
        ((EntryGrid) v.getControl("entryentity")).selectRows(rows, rows.length > 0 ? rows[0] : 0);
        v.getModel().setEntryCurrentRowIndex("entryentity", rows.length > 0 ? rows[0] : 0);
    }

    /** The grid rows: bill number, image number, voucher number, notice voucher number, voucher id. */
    private static List<String> grid(FormView v) {
        IDataModel m = v.getModel();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < m.getEntryRowCount("entryentity"); i++) {
            rows.add(m.getValue("billno", i) + " " + m.getValue("imagenum", i) + " " + m.getValue("voucherno", i) + " "
                    + m.getValue("voucherrealtion", i) + " " + m.getValue("voucherid", i));
        }
        return rows;
    }

    /**
     * Leaves out the "operation … succeeded" records, keeping tips, messages and cancellations.
     */
    private static List<String> messages(FormView v) {
        return v.shown().stream().filter(s -> !s.contains("succeeded")).toList();
    }

    private static String last(FormView v) {
        return v.shown().get(v.shown().size() - 1);
    }

    private static void sql(String sql) throws Exception {
        try (Statement st = StubDb.connection().createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Joins each row's columns with a space; SQL nulls print as "null".
     */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = StubDb.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    b.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                rows.add(b.toString());
            }
        }
        return rows;
    }
}
