/*
 * Runs ClearDayLogTask over scheme summary logs, operation summary logs and detail logs. It checks
 * which rows go and how the fail counts of kept summary logs change. In the fixture only log 101
 * ended long enough ago to go, together with operation log 201 and details 301, 302 and 305. The
 * second test blocks those deletes through foreign keys and checks that the run ends without
 * changing any counts.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.StubDb;

class ClearDayLogTaskTest {

    @BeforeEach
    void data() {
        StubDb.reset();
        // Scheme 7: log 101 ended three days ago (goes), log 102 yesterday (stays); scheme 8 has only a kept log.
        StubDb.format("INSERT INTO t_gl_intellschemasumlog (fid, fintelschemaId, fexecenddate, ffailsumquantity) VALUES "
                + "(101, 7, DATEADD('DAY', -3, CURRENT_TIMESTAMP), 2), (102, 7, DATEADD('DAY', -1, CURRENT_TIMESTAMP), 5), "
                + "(103, 8, DATEADD('DAY', -1, CURRENT_TIMESTAMP), 4)");
        StubDb.format("INSERT INTO t_gl_intellopersumlog (fid, fintelschemaid, fschemasumlogid) VALUES (201, 7, 101), (202, 7, 102), (203, 8, 103)");
        StubDb.format("INSERT INTO t_gl_intellschemalog (fid, fintelschemaid, fschemasumlogid, fopersumlogid, fsrcbillid) VALUES "
                + "(301, 7, 101, 201, 9001), (302, 7, 101, 201, 9002), (303, 7, 102, 202, 9003), (304, 8, 103, 203, 9004), "
                // a bill that passed: no source bill, not a failure
                + "(305, 7, 101, 201, 0)");
    }

    @Test
    void oldLogsGoWithTheirDetailsAndKeptLogsLoseTheDeletedFailures() {
        // Log 102's count falls from 5 to 3 because the deleted details 301 and 302 of scheme 7
        // had source bills. Detail 305 with source 0 is not counted. Log 103 keeps 4, since scheme
        // 8 lost nothing.
        new ClearDayLogTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(List.of(102L, 103L), ids("gl_intelschemasumlog"));
        assertEquals(List.of(202L, 203L), ids("gl_intellopersumlog"));
        assertEquals(List.of(303L, 304L), ids("iep_intellexecdetaillog"));
        assertEquals(3, QueryServiceHelper.queryOne("gl_intelschemasumlog", "failsumquantity", new QFilter("id", "=", 102L).toArray()).getInt("failsumquantity"));
        assertEquals(4, QueryServiceHelper.queryOne("gl_intelschemasumlog", "failsumquantity", new QFilter("id", "=", 103L).toArray()).getInt("failsumquantity"));
    }

    @Test
    void aBatchWhoseDeleteKeepsFailingEndsTheRunAndLeavesItsLogsUncounted() {
        // another table still holds detail 301: its batch stays, with its operate and scheme logs
        StubDb.format("CREATE TABLE t_hold (fid BIGINT REFERENCES t_gl_intellschemalog(fid))");
        StubDb.format("INSERT INTO t_hold VALUES (301)");
        // While detail 301 is held nothing is deleted, and log 102 keeps its stored 5.
        run();
        assertEquals(List.of(101L, 102L, 103L), ids("gl_intelschemasumlog"));
        assertEquals(List.of(201L, 202L, 203L), ids("gl_intellopersumlog"));
        assertEquals(List.of(301L, 302L, 303L, 304L, 305L), ids("iep_intellexecdetaillog"));
        assertEquals(5, QueryServiceHelper.queryOne("gl_intelschemasumlog", "failsumquantity", new QFilter("id", "=", 102L).toArray()).getInt("failsumquantity"));

        // now scheme log 101 is held: its details and operate log go, it stays
        StubDb.format("DROP TABLE t_hold");
        StubDb.format("CREATE TABLE t_hold (fid BIGINT REFERENCES t_gl_intellschemasumlog(fid))");
        StubDb.format("INSERT INTO t_hold VALUES (101)");
        run();
        assertEquals(List.of(101L, 102L, 103L), ids("gl_intelschemasumlog"));
        assertEquals(List.of(303L, 304L), ids("iep_intellexecdetaillog"));
        // The same recount as in the first test: 5 minus the two deleted failing details gives 3.
        assertEquals(3, QueryServiceHelper.queryOne("gl_intelschemasumlog", "failsumquantity", new QFilter("id", "=", 102L).toArray()).getInt("failsumquantity"));
    }

    private static void run() {
        // A preemptive 20-second limit makes a run that keeps retrying fail the test instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new ClearDayLogTask().execute(RequestContext.get(), new HashMap<>()));
    }

    private static List<Long> ids(String entity) {
        // A null filter takes every row, and ordering by id makes the lists comparable.
        return QueryServiceHelper.query(entity, "id", null, "id").stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
