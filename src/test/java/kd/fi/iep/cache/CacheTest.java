package kd.fi.iep.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.StubDb;
import kd.fi.iep.info.IntellAcaountExeInfo;

/** The caches live in the process: each test uses its own schema ids. */
class CacheTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @BeforeEach
    void clean() {
        StubDb.reset();
    }

    private static HashMap<String, Object> oper(String oper, int billqty) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("business", "gl_voucher");
        m.put("oper", oper);
        m.put("billqty", billqty);
        m.put("finishCount", 0);
        return m;
    }

    @Test
    void taskWritesProgressProfileAndFinishedListThatTheReadersGiveBack() {
        Long id = 1600000000000000001L;
        LastDateCache.setDistributeStartDate(id, new Date());
        ProfileCache.setDistributeProfileCache(id, false);
        ProfileCache.setDistributeProfileCache(id, false);
        ProgressCache.setDistributeOperCache(id, 10, oper("submit", 30), false);
        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), false);

        LinkedList<HashMap<String, Object>> running = IEPCacheUtil.getProcessOperation(new Long[] {id});
        assertEquals(2, running.size());
        assertEquals(1, IEPCacheUtil.getLimitProcessOperation(new Long[] {id}, 1).size());
        assertEquals(2L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.PROCESSING));

        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), true);
        ProfileCache.setDistributeProfileCache(id, true);

        assertEquals("submit", IEPCacheUtil.getProcessOperation(new Long[] {id}).get(0).get("oper"));
        LinkedList<HashMap<String, Object>> finished = IEPCacheUtil.getLimitFinishSchema(new Long[] {id}, 5);
        assertEquals(1, finished.size());
        assertEquals("凭证", finished.get(0).get("business"));
        assertEquals("审核", finished.get(0).get("oper"));
        assertEquals(20, finished.get(0).get("billqty"));
        Map<String, Long> profile = IEPCacheUtil.getProfileCount(new Long[] {id});
        assertEquals(1L, profile.get(ProfileCache.PROCESSING));
        assertEquals(1L, profile.get(ProfileCache.FINISH));
    }

    @Test
    void finishedListKeepsTheFiveNewestAndTheLimitTakesTheNewestFirst() {
        Long id = 1600000000000000002L;
        for (int i = 1; i <= 6; i++) {
            HashMap<String, Object> done = new HashMap<>();
            done.put("enddate", "2026-01-01 10:0" + i + ":00");
            done.put("billqty", i);
            SchemaCache.setDistributeOperFinishCache(id, done);
        }
        LinkedList<HashMap<String, Object>> newest = IEPCacheUtil.getLimitFinishSchema(new Long[] {id}, 3);
        assertEquals(5, IEPCacheUtil.getFinishSchema(new Long[] {id}).size());
        assertEquals(Arrays.asList(6, 5, 4), Arrays.asList(newest.get(0).get("billqty"), newest.get(1).get("billqty"), newest.get(2).get("billqty")));
    }

    @Test
    void planCacheGivesTheRunOfItsSlotAndFallsBackToTheSchedule() throws Exception {
        StubDb.runScript("dashboard/dashboard.sql");
        Long id = 1600000000000000003L;
        Long planned = 1500000000000000001L;
        int slot = LocalTime.now().getHour() / 4;
        Date start = new Date();
        PlanExecCache.setDistributeTodayPlanCache(id, "2", start);

        List<IntellAcaountExeInfo> inSlot = PlanExecCache.getCacheFinishSchema(new Long[] {id}, slot);
        assertEquals(1, inSlot.size());
        assertEquals(id, inSlot.get(0).getId());
        assertEquals("2", inSlot.get(0).getExecstatus());
        assertEquals(start.getTime() / 1000, inSlot.get(0).getExecDate().getTime() / 1000);
        assertTrue(PlanExecCache.getCacheFinishSchema(new Long[] {id}, (slot + 1) % 6).isEmpty());

        PlanExecCache.setDistributeTodayPlanCache(id, "1", start);
        assertEquals("1", PlanExecCache.getCacheProcessingFinishSchema(new Long[] {id}, slot).get(0).getExecstatus());
        // no running entry: the schedule's next run in the slot (schema A fires at the slot's last hour, hh:59:59)
        List<IntellAcaountExeInfo> fromPlan = PlanExecCache.getCacheProcessingFinishSchema(new Long[] {planned}, slot);
        assertEquals(1, fromPlan.size());
        assertEquals("0", fromPlan.get(0).getExecstatus());
        assertEquals(slot * 4 + 3, fromPlan.get(0).getExecDate().getHours());
    }

    @Test
    void readersGiveTodaysDataOnlyAndANewDayClearsTheCaches() {
        Long id = 1600000000000000004L;
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        LastDateCache.setDistributeStartDate(id, yesterday);
        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), false);
        ProfileCache.setDistributeProfileCache(id, false);
        PlanExecCache.setDistributeTodayPlanCache(id, "2", new Date());

        assertTrue(IEPCacheUtil.getProcessOperation(new Long[] {id}).isEmpty());
        assertTrue(PlanExecCache.getCacheFinishSchema(new Long[] {id}, LocalTime.now().getHour() / 4).isEmpty());

        ProfileCache.setPreSchemaFinish(id);
        assertEquals(1L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.FINISH));

        LastDateCache.setDistributeStartDate(id, new Date());
        assertEquals(0L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.FINISH));
        assertTrue(ProgressCache.get(id).isEmpty());
    }

    @Test
    void stopFlagIsSetPerSchemaUntilRemoved() {
        SchemaStopCache.stop(1600000000000000005L);
        assertEquals("stop", SchemaStopCache.get(1600000000000000005L));
        assertNull(SchemaStopCache.get(1600000000000000006L));
        SchemaStopCache.remove(1600000000000000005L);
        assertNull(SchemaStopCache.get(1600000000000000005L));
    }
}
