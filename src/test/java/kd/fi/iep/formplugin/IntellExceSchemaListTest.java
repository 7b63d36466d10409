/*
 * Exercises the schema list for gl_intellexecschema against the rows of task/schema.sql. Each test
 * opens the list as user 100001, drives toolbar items and operations on selected primary keys, and
 * then checks the last message the view showed and the table rows left behind. Messages are read
 * from list.shown(), dispatched jobs from JobClient.DISPATCHED, and table contents through the
 * rows helper, which gives each row as its columns joined by '|'. Every test starts from a freshly
 * reset database, host and dispatch list, and the stop flag and index cache of schema 2001 are
 * cleared after each test.
 */
package kd.fi.iep.formplugin;

import static kd.fi.iep.task.IntellExceTaskTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.DateListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.Host;
import kd.fi.iep.cache.IEPCacheUtil;
import kd.fi.iep.cache.SchemaStopCache;
import kd.fi.iep.util.IntelAccountingConstant;

/** The schema list (IntellExceSchemaList) on task/schema.sql, started behind the licence gate as the host does. */
class IntellExceSchemaListTest {

    /**
     * The licence message as the view shows it, with the message: prefix; the open-cancelled entry
     * in the licence test carries the same text without that prefix.
     */
    private static final String LICENCE = "message: 未获得许可分组[PRO_IEP]的授权，不能使用此功能。";

    /**
     * Opened anew before each test; the helpers and most tests act on this one view.
     */
    private ListView list;

    @BeforeEach
    void open() {
        // The database and host are emptied before the script loads the schemas, and the dispatch
        // list is cleared so that job counts cover only the current test.
        StubDb.reset();
        Host.reset();
        JobClient.DISPATCHED.clear();
        StubDb.runScript("task/schema.sql");
        // User 100001 is allowed to execute; the permission test switches to 100002 to get the
        // refusal.
        RequestContext.get().setCurrUserId(100001L);
        list = list(true);
    }

    @AfterEach
    void forget() {
        // The stop flag and index cache are reached through static calls, not through the reset
        // database, so they are dropped here for schema 2001, the schema the tests execute and
        // stop.
        SchemaStopCache.remove(2001L);
        IEPCacheUtil.clearIndexCache(2001L);
    }

    /**
     * Opens the list of gl_intellexecschema inside the bos_list form and hands the flag to
     * Host.open; with false, the licence test expects the open to be cancelled and null to be
     * returned.
     */
    private static ListView list(boolean behindPreOpen) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("gl_intellexecschema");
        return (ListView) Host.open(p, null, behindPreOpen);
    }

    /**
     * Returns the text of the newest shown message; if nothing has been shown, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String last() {
        return list.shown().get(list.shown().size() - 1);
    }

    /**
     * Runs a raw statement on the stub connection to add or change rows the script lacks;
     * try-with-resources closes the statement even when execute throws.
     */
    private static void sql(String sql) throws Exception {
        try (Statement st = StubDb.connection().createStatement()) {
            st.execute(sql);
        }
    }

    @Test
    void withoutTheLicenceOpenIsCancelledTheListIsEmptyAndNewAndCopyAreCancelled() {
        // Empties the host's pending messages first, so the drain below holds only the
        // cancellation from the second open.
        Host.drain();
        assertNull(list(false));
        assertEquals(List.of("[gl_intellexecschema list] open cancelled: 未获得许可分组[PRO_IEP]的授权，不能使用此功能。"), Host.drain());

        // The view opened in setup carries the licence message, has no rows, and cancels both new
        // and copy; the licence message sits just before the new cancellation.
        assertTrue(list.shown().contains(LICENCE));
        assertTrue(list.rows().isEmpty());
        list.invokeOperation("new");
        assertEquals(List.of(LICENCE, "operation new cancelled"), list.shown().subList(list.shown().size() - 2, list.shown().size()));
        list.selectPks(2001L);
        list.invokeOperation("copy");
        assertEquals("operation copy cancelled", last());
    }

    @Test
    void endTimeIsShownInTheUsersDateFormat() {
        List<ListColumn> columns = new ArrayList<>(List.of(new DateListColumn("endtime")));
        // The plugin is called directly on a one-column list and rewrites that column's display
        // format in place, so the list passed in must be mutable.
        new IntellExceSchemaList().beforeCreateListColumns(new BeforeCreateListColumnsArgs(list, columns));
        assertEquals("yyyy-MM-dd", ((DateListColumn) columns.get(0)).getDisplayFormatString());
    }

    @Test
    void executeNeedsPermissionASelectionAndEnabledSchemas() {
        // With nothing selected, the tip asks for one schema; with 2001 and 2002 selected, the
        // disabled 2002 (方案B) makes the run fail.
        list.itemClick("executeschema");
        assertEquals("tip: 请选择一条方案执行。", last());
        list.selectPks(2001L, 2002L);
        list.itemClick("executeschema");
        assertEquals("tip: 执行方案失败: 方案B 为禁用状态", last());
        RequestContext.get().setCurrUserId(100002L);
        list.itemClick("executeschema");
        // For user 100002, the permission refusal comes ahead of the disabled-schema message even
        // though the same two schemas are selected.
        assertEquals("error: 没有操作权限。", last());
        // None of the three refusals dispatched a job.
        assertTrue(JobClient.DISPATCHED.isEmpty());
    }

    @Test
    void executeDispatchesOneJobPerSchemaAndTheTaskRunsIt() {
        list.selectPks(2001L);
        list.itemClick("executeschema");
        assertEquals("success: 成功，方案已经开始执行", last());
        // One selected schema gives exactly one job.
        assertEquals(1, JobClient.DISPATCHED.size());
        JobInfo job = JobClient.DISPATCHED.get(0);
        assertEquals("kd.fi.iep.task.IntellExceTask", job.getTaskClassname());
        assertEquals("iep", job.getAppId());
        assertEquals(100001L, job.getRunByUserId());
        // The job carries the selected ids as a list of single-key maps plus type "1", and it runs
        // in app iep as the clicking user.
        assertEquals(Map.of("intellSchemaidList", List.of(Map.of("Id", 2001L)), "type", "1"), job.getParams());
        // The task has run by the time of this check: there is one schema log, closed at status 2
        // with quantity 9.
        assertEquals(List.of("2|9"), rows("select fexecstatus, fquantity from t_gl_intellschemasumlog"));
    }

    @Test
    void stopFlagsARunningSchemaSettlesARunLeftOpenAndTellsWhenItHasFinished() throws Exception {
        // Sets up an open run: schema log 900 at status 1, with one operation log under it for 4
        // bills, 3 succeeded and 1 failed.
        sql("insert into t_gl_intellschemasumlog (fid, fintelschemaId, fexecstatus) values (900, 2001, '1')");
        sql("insert into t_gl_intellopersumlog (fid, fintelschemaid, fschemasumlogid, fexecstatus, fbillqty, fsuccessbillqty, ffailbillqty) "
                + "values (901, 2001, 900, '1', 4, 3, 1)");
        list.selectPks(2001L);
        // Holding the executing lock makes stop behave as for a live task: it only sets the flag
        // "stop" and leaves the log at status 1. The lock is freed when the block ends, before the
        // next click.
        try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(2001L)).fastMode()) {
            assertTrue(lock.tryLock());
            list.itemClick("stopexecute");
            assertEquals("tip: 已执行中止操作，在本批次执行完后，将中止智能方案执行。", last());
            assertEquals("stop", SchemaStopCache.get(2001L));
            assertEquals(List.of("1"), rows("select fexecstatus from t_gl_intellschemasumlog"));
        }
        // No task holds the lock any more: the open log is closed with its operation logs' totals.
        list.itemClick("stopexecute");
        // With the lock free, the log is settled from its operation log: status 2, quantity 4
        // taken from fbillqty, and a detail text giving 4, 3 and 1.
        assertEquals(List.of("2|4|已中止：处理单据4张，成功3张，失败1张。"), rows("select fexecstatus, fquantity, fexecutedetails from t_gl_intellschemasumlog"));
        assertEquals(List.of("2"), rows("select fexecstatus from t_gl_intellopersumlog"));
        // Once no log is open, stop only says the schema has finished.
        list.itemClick("stopexecute");
        assertEquals("tip: 该方案已执行完成。", last());
    }

    @Test
    void deleteIsRefusedWithoutARowOrWhileRunningElseRemovesTheSchemaItsLogsAndItsSchedule() {
        list.invokeOperation("delete");
        // Delete with nothing selected is refused with the generic selection tip.
        assertEquals("tip: Select the rows to run the operation on.", last());
        list.selectPks(2001L);
        // Executing first fills the log tables, so the final counts show that the delete removes
        // them.
        list.itemClick("executeschema");
        try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(2001L)).fastMode()) {
            assertTrue(lock.tryLock());
            // While the executing lock is held, tbldel refuses and names the schema in its
            // message.
            list.itemClick("tbldel");
            assertEquals("tip: 方案A：该智能方案正在执行，不允许删除。", last());
        }
        list.itemClick("tbldel");
        // With the lock gone, tbldel asks for OK/Cancel confirmation naming the selected count,
        // here 1; nothing is deleted before the answer.
        assertEquals("confirm (OKCancel): 删除选中的1条记录后将无法恢复，确定要删除该记录吗？", last());
        list.answerConfirm(true);
        assertTrue(list.shown().contains("success: 删除成功"));
        assertEquals(List.of("2002"), rows("select fid from t_gl_intellexecschema"));
        // The counts are over whole tables, so the zeros also show that no other schema's logs,
        // completions, schedules or jobs remain.
        assertEquals(List.of("0|0|0|0|0|0"), rows("select (select count(*) from t_gl_intellschemasumlog), (select count(*) from t_gl_intellopersumlog), "
                + "(select count(*) from t_gl_intellschemalog), (select count(*) from t_iep_todaycomplete), (select count(*) from t_sch_schedule), "
                + "(select count(*) from t_sch_job)"));
    }

    @Test
    void enableAndDisableCarryTheScheduleAndDeleteDropsIt() throws Exception {
        list.selectPks(2001L);
        list.invokeOperation("disable");
        // Disable clears both the schema's enable flag and the status of the schedule joined
        // through fsheduleplanid; enable sets both back to 1.
        assertEquals(List.of("0|0"), rows("select e.fenable, s.fstatus from t_gl_intellexecschema e join t_sch_schedule s on s.fid = e.fsheduleplanid"));
        list.invokeOperation("enable");
        assertEquals(List.of("1|1"), rows("select e.fenable, s.fstatus from t_gl_intellexecschema e join t_sch_schedule s on s.fid = e.fsheduleplanid"));
        list.selectPks(2001L);
        list.invokeOperation("delete");
        // Deleting 2001 also deletes its schedule, leaving no schedule rows at all.
        assertEquals(List.of("2002|0"), rows("select fid, (select count(*) from t_sch_schedule) from t_gl_intellexecschema"));
        // several schemas at once: each one's schedule goes
        sql("insert into t_gl_intellexecschema (fid, fnumber, fname, fenable, fsheduleplanid) values (2003, 'S003', 'C', '1', 'SCH3')");
        // Gives 2002 and the new 2003 a schedule each, so the batch delete below must drop two
        // schedules.
        sql("insert into t_sch_schedule (fid, fnumber, fname, fstatus) values ('SCH2', 'SCH2', 'p', '1'), ('SCH3', 'SCH3', 'p', '1')");
        sql("update t_gl_intellexecschema set fsheduleplanid = 'SCH2' where fid = 2002");
        list.selectPks(2002L, 2003L);
        list.invokeOperation("delete");
        // Both schemas and both of their schedules are gone.
        assertEquals(List.of("0|0"), rows("select (select count(*) from t_gl_intellexecschema), (select count(*) from t_sch_schedule)"));
    }
}
