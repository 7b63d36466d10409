/*
 * Runs IntellExceTask the way the scheduler does and checks what it writes: the schema, operation
 * and per-bill logs, the bill statuses, today's completion counts, the dashboard caches and the
 * executing lock. Each test starts from task/schema.sql with user 100001 current, and run(2001)
 * starts a synchronous execution of that schema. Other tests change the operation rows or bills
 * first, then read the tables back with rows(). That helper flattens each result row into
 * "col1|col2|…" strings.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.stub.data.StubDb;
import kd.fi.iep.cache.IEPCacheUtil;
import kd.fi.iep.cache.ProfileCache;
import kd.fi.iep.cache.SchemaStopCache;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.IntelAccountingConstant;

/** IntellExceTask as the scheduler runs it, on task/schema.sql (schema 2001: submit, then audit, two bills a batch). */
public class IntellExceTaskTest {

    @BeforeEach
    void clean() {
        StubDb.reset();
        StubDb.runScript("task/schema.sql");
        // The run and its logs are attributed to this user.
        RequestContext.get().setCurrUserId(100001L);
    }

    /**
     * clean only resets the database. The stop flag, progress record and index cache for schema
     * 2001 are cleared here so one test's run cannot leak into the next.
     */
    @AfterEach
    void forget() {
        SchemaStopCache.remove(2001L);
        IntellSchemeExecInfo.removeIntellExecInfo(2001L);
        IEPCacheUtil.clearIndexCache(2001L);
    }

    /**
     * Builds the parameters the task reads: a list of maps, each holding a schema "Id", plus type
     * "1". execute returns only after the run ends, except where a test calls it on its own
     * thread.
     */
    static void run(long schemaId) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> id = new HashMap<>();
        id.put("Id", schemaId);
        params.put("intellSchemaidList", List.of(id));
        params.put("type", "1");
        new IntellExceTask().execute(RequestContext.get(), params);
    }

    /**
     * Joins the columns of each row with "|". StringBuilder.append writes a SQL null as "null", so
     * outer-join misses read as e.g. "B13|null|null".
     */
    public static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Statement st = StubDb.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getObject(i));
                }
                rows.add(b.toString());
            }
        } catch (Exception e) {
            // Wrapped unchecked so tests can call rows() inline in assertEquals without declaring
            // SQLException.
            throw new IllegalStateException(e);
        }
        return rows;
    }

    @Test
    void runsEachOperationRowOnTheBillsItSelectsAndWritesTheLogs() {
        run(2001L);

        // Nine bills were processed and two failed: 4 by submit plus 5 by audit, with one failure
        // each. fexecstatus 2 marks the finished run even though some bills failed.
        assertEquals(List.of("2001|2|9|2|执行完成：处理单据9张，成功7张，失败2张。"),
                rows("select fintelschemaid, fexecstatus, fquantity, ffailsumquantity, fexecutedetails from t_gl_intellschemasumlog"));
        assertEquals(List.of("submit|2|4|3|1", "audit|2|5|4|1"),
                rows("select foper, fexecstatus, fbillqty, fsuccessbillqty, ffailbillqty from t_gl_intellopersumlog order by fid"));
        // Detail rows count '2' as success: 9 rows, 7 of them passed.
        assertEquals(List.of("9|7"), rows("select count(*), sum(case fexecstatus when '2' then 1 else 0 end) from t_gl_intellschemalog"));
        // Bill 6 belongs to an organisation the schema does not list.
        assertEquals(List.of("1|C", "2|C", "3|C", "4|C", "5|C", "6|A"), rows("select fid, fbillstatus from t_iep_testbill order by fid"));
        assertEquals(List.of("2001|1"), rows("select fid, fcompcount from t_iep_todaycomplete"));
        // fexeccount is the operation's bill count (4 and 5), failures included, not only its
        // successes.
        assertEquals(List.of("submit|提交|4", "audit|审核|5"), rows("select fopernumber, fopername, fexeccount from t_iep_todaycompleteentry order by fseq"));

        // The dashboard caches: one finished run, both operations among the finished ones, none in progress.
        Long[] ids = {2001L};
        assertEquals(1L, IEPCacheUtil.getProfileCount(ids).get(ProfileCache.FINISH));
        assertEquals(0L, IEPCacheUtil.getProfileCount(ids).get(ProfileCache.PROCESSING));
        assertEquals(List.of("提交", "审核"), IEPCacheUtil.getFinishSchema(ids).stream().map(m -> m.get("oper")).toList());
        assertTrue(IEPCacheUtil.getProcessOperation(ids).isEmpty());
        // No progress is left and the executing lock is free again.
        assertNull(IntellSchemeExecInfo.getInstance(2001L));
        try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(2001L))) {
            assertTrue(lock.tryLock());
        }
    }

    @Test
    void aRefusedBillIsLoggedWithItsReasonAndCountsTowardsTheSchemasFailures() {
        run(2001L);
        // fexecstatus 3 is a failed bill. The message names the operation and the status it found
        // against the one it needs.
        assertEquals(List.of("TB003|3|3|提交: status is B, the operation needs A.", "TB004|4|3|审核: status is C, the operation needs B."),
                rows("select fsrcbillnumber, fsrcbillid, fexecstatus, fmessage from t_gl_intellschemalog where fsrcbillid > 0 order by fid"));
        // A second run refuses every bill: its failures add to the schema's cumulative count.
        run(2001L);
        // The second run handles 5 bills and all are refused. Its failure total is 2 from the
        // first run plus 5, which gives 7.
        assertEquals(List.of("9|2", "5|7"), rows("select fquantity, ffailsumquantity from t_gl_intellschemasumlog order by fid"));
    }

    @Test
    void theRowsParametersReachEachBatchBatchesKeepToAGroupAndPassedVoucherRowsNameTheirVoucher() throws Exception {
        // Replaces the operations with one generatevoucher step on stub_bizbill: batch size 2,
        // grouped by org, and a JSON parameter of days=30. With no schema org rows left, bills of
        // both orgs 101 and 102 are picked up.
        try (Statement st = StubDb.connection().createStatement()) {
            st.execute("delete from t_gl_schema_oper");
            st.execute("delete from t_gl_schema_org");
            st.execute("insert into t_gl_schema_oper (fentryid, fid, fseq, fappid, fbussiness, fentity, foper, feachbatchsize, fgroupbyscoll, fparam) values "
                    + "(3004, 2001, 1, 'iepapp', 'stub_bizbill', 'stub_bizbill', 'generatevoucher', 2, 'org', '{\"days\":30}')");
            st.execute("insert into t_stub_bizbill (fid, fbillno, forgid, fbillstatus) values (11, 'B11', 101, 'C'), (12, 'B12', 102, 'C'), (13, 'B13', 101, 'A'), (14, 'B14', 101, 'C')");
        }
        // The stub operation reports each batch on System.err, so stderr is captured. It is
        // restored in finally so a failed run does not leave the stream redirected for later
        // tests.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush and UTF-8 so every line has reached the buffer, decodable, by the time it is
        // read.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            run(2001L);
        } finally {
            System.setErr(err);
        }

        // Org 101 in two batches, then org 102: without the group field the batches would be 11, 12 and 13, 14.
        assertEquals(List.of("2 bill(s), variables {days=30}", "1 bill(s), variables {days=30}", "1 bill(s), variables {days=30}"),
                log.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("stub_bizbill generatevoucher: "))
                        .map(l -> l.substring(l.indexOf(": ") + 2)).toList());
        // Each passed bill names the voucher made for it; bill 13 (status A) was refused.
        assertEquals(List.of("B11|101|11", "B13|null|null", "B14|101|14", "B12|102|12"), rows("select d.fsrcbillnumber, v.forgid, t.fsourcebillid"
                + " from t_gl_intellschemalog d left join t_gl_voucher v on v.fbillno = d.ftargetbillnumber left join t_ai_daptracker t on t.fvoucherid = v.fid order by d.fid"));
    }

    @Test
    void theStopFlagEndsTheRunBetweenBatches() throws Exception {
        try (Statement st = StubDb.connection().createStatement()) {
            // 200 bills with fids 101 to 300, all status B in org 101. After the original bills
            // and operation 3001 are removed, the remaining operation moves B bills to C, as the
            // count in the last assertion shows.
            st.execute("insert into t_iep_testbill (fid, fbillno, forgid, fbillstatus) select x + 100, 'TC' || x, 101, 'B' from system_range(1, 200)");
            st.execute("delete from t_iep_testbill where fid < 100");
            st.execute("delete from t_gl_schema_oper where fentryid = 3001");
        }
        // A flag left from stopping the schema while it was idle does not stop the next run.
        SchemaStopCache.stop(2001L);
        // The run gets its own thread so this thread can raise the stop flag while batches are in
        // progress.
        Thread run = new Thread(() -> run(2001L));
        run.start();
        IntellSchemeExecInfo info;
        do {
            info = IntellSchemeExecInfo.getInstance(2001L);
        } while ((info == null || info.getPercent() == 0) && run.isAlive());
        SchemaStopCache.stop(2001L);
        run.join();

        String[] oper = rows("select fexecstatus, fbillqty from t_gl_intellopersumlog").get(0).split("\\|");
        int done = Integer.parseInt(oper[1]);
        assertEquals("2", oper[0]);
        // Batches hold two bills, so a stop taken between batches leaves an even count above 0 and
        // below 200.
        assertTrue(done > 0 && done < 200 && done % 2 == 0, "bills done: " + done);
        // A stopped run still ends with status 2, and its quantity is only the bills actually
        // done.
        assertEquals(List.of("2|" + done), rows("select fexecstatus, fquantity from t_gl_intellschemasumlog"));
        assertTrue(rows("select fexecutedetails from t_gl_intellschemasumlog").get(0).startsWith("已中止"));
        assertEquals(List.of(String.valueOf(done)), rows("select count(*) from t_iep_testbill where fbillstatus = 'C' and fid > 100"));
        // A stopped run is not one of today's completions.
        assertEquals(List.of("0"), rows("select count(*) from t_iep_todaycomplete"));
    }

    @Test
    void aSchemaWhoseLockIsHeldIsNotRunAgain() {
        // The test holds the executing key itself. Closing the try block releases it before the
        // second run.
        try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(2001L)).fastMode()) {
            assertTrue(lock.tryLock());
            run(2001L);
            // No schema log is written and the 4 status-A bills stay untouched: the run is
            // refused, not queued.
            assertEquals(List.of("0"), rows("select count(*) from t_gl_intellschemasumlog"));
            assertEquals(List.of("4"), rows("select count(*) from t_iep_testbill where fbillstatus = 'A'"));
        }
        run(2001L);
        assertEquals(List.of("1"), rows("select count(*) from t_gl_intellschemasumlog"));
    }
}
