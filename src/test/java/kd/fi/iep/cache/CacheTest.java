/*
 * Tests the in-process caches that a running schema writes and that IEPCacheUtil and PlanExecCache
 * read back by schema id. The caches cover the day's start date, running operations, processing
 * and finished counts, finished runs, today's plan runs and a stop flag. Readers return only data
 * of the current day, and a new start date clears what came before. Further tests cover rewriting
 * of older stored layouts and the schedule calculation. StubDb is reset before each test, but the
 * caches are not, which is why every test takes schema ids no other test uses.
 */
package kd.fi.iep.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.StubDb;
import kd.fi.iep.info.IntellAcaountExeInfo;
import kd.fi.iep.util.IntelExecShemaCalculate;

/** The caches live in the process: each test uses its own schema ids. */
class CacheTest {

    /**
     * Milliseconds in a day, 86,400,000, used to step back a day or to build schedule bounds.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @BeforeEach
    void clean() {
        // Only the stub database is emptied here; cache entries written by earlier tests remain,
        // keyed by their own ids.
        StubDb.reset();
    }

    /**
     * Builds the map a task passes for one running operation: the entity, the operation code, the
     * bill count and a finish count that starts at 0.
     */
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
        // A start date of today marks the cache as current; the stale-day test shows that readers
        // return nothing when this date lies on an earlier day.
        LastDateCache.setDistributeStartDate(id, new Date());
        ProfileCache.setDistributeProfileCache(id, false);
        // Two unfinished profile writes make the processing count 2, as checked below.
        ProfileCache.setDistributeProfileCache(id, false);
        ProgressCache.setDistributeOperCache(id, 10, oper("submit", 30), false);
        // The 10 is passed unchanged to every call, so only the operation maps differ between the
        // two running entries.
        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), false);

        LinkedList<HashMap<String, Object>> running = IEPCacheUtil.getProcessOperation(new Long[] {id});
        assertEquals(2, running.size());
        // A limit of 1 cuts the two running entries down to one.
        assertEquals(1, IEPCacheUtil.getLimitProcessOperation(new Long[] {id}, 1).size());
        assertEquals(2L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.PROCESSING));

        // Writing audit again with true takes it out of the running list and puts it on the
        // finished list, so only submit stays running.
        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), true);
        // One finished profile write moves one count over: processing 2 and finish 0 become 1 and
        // 1.
        ProfileCache.setDistributeProfileCache(id, true);

        assertEquals("submit", IEPCacheUtil.getProcessOperation(new Long[] {id}).get(0).get("oper"));
        LinkedList<HashMap<String, Object>> finished = IEPCacheUtil.getLimitFinishSchema(new Long[] {id}, 5);
        assertEquals(1, finished.size());
        // The finished entry carries captions, "凭证" and "审核", in place of the codes gl_voucher and
        // audit that were written.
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
        // Six finished runs end at 10:01 through 10:06, and each run's billqty equals its minute,
        // so the order can be read from the numbers.
        for (int i = 1; i <= 6; i++) {
            HashMap<String, Object> done = new HashMap<>();
            done.put("enddate", "2026-01-01 10:0" + i + ":00");
            done.put("billqty", i);
            SchemaCache.setDistributeOperFinishCache(id, done);
        }
        LinkedList<HashMap<String, Object>> newest = IEPCacheUtil.getLimitFinishSchema(new Long[] {id}, 3);
        // Only five of the six runs are kept.
        assertEquals(5, IEPCacheUtil.getFinishSchema(new Long[] {id}).size());
        // The limit takes the newest first, so billqty 6, 5 and 4 come back in that order.
        assertEquals(Arrays.asList(6, 5, 4), Arrays.asList(newest.get(0).get("billqty"), newest.get(1).get("billqty"), newest.get(2).get("billqty")));
    }

    @Test
    void planCacheGivesTheRunOfItsSlotAndFallsBackToTheSchedule() throws Exception {
        // Loads the rows behind the planned schema whose schedule is used as the fallback below.
        StubDb.runScript("dashboard/dashboard.sql");
        Long id = 1600000000000000003L;
        Long planned = 1500000000000000001L;
        // The day is split into six four-hour slots: 14:00 gives 14 / 4 = 3, the slot covering
        // 12:00 to 15:59.
        int slot = LocalTime.now().getHour() / 4;
        Date start = new Date();
        PlanExecCache.setDistributeTodayPlanCache(id, "2", start);

        List<IntellAcaountExeInfo> inSlot = PlanExecCache.getCacheFinishSchema(new Long[] {id}, slot);
        assertEquals(1, inSlot.size());
        assertEquals(id, inSlot.get(0).getId());
        assertEquals("2", inSlot.get(0).getExecstatus());
        // Compared in whole seconds, so the stored time only needs to match to the second.
        assertEquals(start.getTime() / 1000, inSlot.get(0).getExecDate().getTime() / 1000);
        // (slot + 1) % 6 is always another slot, with 5 wrapping to 0, and the run is not listed
        // there.
        assertTrue(PlanExecCache.getCacheFinishSchema(new Long[] {id}, (slot + 1) % 6).isEmpty());

        // Writing status "1" for the same id replaces the entry that had status "2".
        PlanExecCache.setDistributeTodayPlanCache(id, "1", start);
        assertEquals("1", PlanExecCache.getCacheProcessingFinishSchema(new Long[] {id}, slot).get(0).getExecstatus());
        // no running entry: the schedule's next run in the slot (schema A fires at the slot's last hour, hh:59:59)
        List<IntellAcaountExeInfo> fromPlan = PlanExecCache.getCacheProcessingFinishSchema(new Long[] {planned}, slot);
        assertEquals(1, fromPlan.size());
        // Status "0" marks an entry taken from the schedule rather than from the cache.
        assertEquals("0", fromPlan.get(0).getExecstatus());
        // slot * 4 + 3 is the slot's last hour: slot 3 gives 15.
        assertEquals(slot * 4 + 3, fromPlan.get(0).getExecDate().getHours());
    }

    @Test
    void readersGiveTodaysDataOnlyAndANewDayClearsTheCaches() {
        Long id = 1600000000000000004L;
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        // The start date is a day back, so everything written after it belongs to a day that is
        // not today.
        LastDateCache.setDistributeStartDate(id, yesterday);
        ProgressCache.setDistributeOperCache(id, 10, oper("audit", 20), false);
        ProfileCache.setDistributeProfileCache(id, false);
        PlanExecCache.setDistributeTodayPlanCache(id, "2", new Date());

        // Although running and plan data were just written, the readers give nothing because the
        // cached day is not today.
        assertTrue(IEPCacheUtil.getProcessOperation(new Long[] {id}).isEmpty());
        assertTrue(PlanExecCache.getCacheFinishSchema(new Long[] {id}, LocalTime.now().getHour() / 4).isEmpty());

        // Marking the previous run finished still counts one finish.
        ProfileCache.setPreSchemaFinish(id);
        assertEquals(1L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.FINISH));

        // Setting today's start date wipes the counts and the running operations of the earlier
        // day.
        LastDateCache.setDistributeStartDate(id, new Date());
        assertEquals(0L, IEPCacheUtil.getProfileCount(new Long[] {id}).get(ProfileCache.FINISH));
        assertTrue(ProgressCache.get(id).isEmpty());
    }

    @Test
    void stopFlagIsSetPerSchemaUntilRemoved() {
        // The flag is kept for this one id; the neighbouring id stays null.
        SchemaStopCache.stop(1600000000000000005L);
        assertEquals("stop", SchemaStopCache.get(1600000000000000005L));
        assertNull(SchemaStopCache.get(1600000000000000006L));
        SchemaStopCache.remove(1600000000000000005L);
        assertNull(SchemaStopCache.get(1600000000000000005L));
    }

    @Test
    void accomplishedSchemasKeepOnlySchedulesActiveOnTheLocalDay() throws Exception {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        // a zone where local midnight and UTC midnight fall on different sides of now: 00:30 or 23:30 local
        long utcMin = System.currentTimeMillis() % DAY / 60000;
        // After UTC noon the offset puts local time at 00:30 of the next day, e.g. 15:00 UTC gives
        // 1440 - 900 + 30 = 570 minutes, GMT+09:30. Before noon it gives 23:30 of the day before,
        // e.g. 05:00 UTC gives -(300 + 30) = -330, GMT-05:30.
        long off = utcMin >= 720 ? 1440 - utcMin + 30 : -(utcMin + 30);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
        try {
            Calendar c = Calendar.getInstance();
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
            // Calendar.set leaves the milliseconds of now in place, so dividing and multiplying by
            // 1000 drops them to get local midnight.
            long today = c.getTimeInMillis() / 1000 * 1000;
            // ON ends a minute into today, OFF ended an hour before it, NEW starts tomorrow
            Object[][] plans = {{"ON", today - DAY, today + 60000}, {"OFF", today - 2 * DAY, today - 3600000}, {"NEW", today + DAY + 3600000, today + 9 * DAY}};
            // Each label serves as the schema number and as the schedule id, and all three schemas
            // are enabled with modifier 100009.
            for (int i = 0; i < plans.length; i++) {
                StubDb.connection().createStatement().execute("insert into t_gl_intellexecschema (fid, fnumber, fenable, fsheduleplanid, fmodifierid)"
                        + " values (" + (1600000000000000020L + i) + ", '" + plans[i][0] + "', '1', '" + plans[i][0] + "', 100009)");
                try (PreparedStatement ps = StubDb.connection().prepareStatement("insert into t_sch_schedule (fid, fstarttime, fendtime) values (?, ?, ?)")) {
                    ps.setString(1, (String) plans[i][0]);
                    ps.setTimestamp(2, new Timestamp((Long) plans[i][1]));
                    ps.setTimestamp(3, new Timestamp((Long) plans[i][2]));
                    ps.execute();
                }
            }
            // Queried with 100009, the modifier on all three rows, only ON (id …20) is returned:
            // its schedule reaches into the local day, OFF ended before local midnight, and NEW
            // starts tomorrow.
            assertEquals(Arrays.asList(1600000000000000020L), Arrays.asList(IEPCacheUtil.getAccomplishSchema(new Long[] {100009L})));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void olderLayoutsAreRewrittenForEverySchema() {
        Long a = 1600000000000000030L;
        Long b = 1600000000000000031L;
        for (Long id : new Long[] {a, b}) {
            // Older layout: counts are stored as one map keyed by the schema id, holding
            // processingCount and finishCount.
            AbstractCache.put(id + "IntellIndexCacheProfile", "{\"" + id + "\":{\"processingCount\":2,\"finishCount\":3}}");
            // Older plan layout: the run is stored under the key id_column0 with a text execDate
            // of 00:10 and status "1".
            AbstractCache.put(id + "IntellIndexCachePlan", "{\"" + id + "_column0\":{\"id\":" + id + ",\"execDate\":\"2026-01-01 00:10:00\",\"execstatus\":\"1\"}}");
            // The old counts are read back as PROCESSING 2 and FINISH 3.
            assertEquals(Map.of(ProfileCache.PROCESSING, 2L, ProfileCache.FINISH, 3L), IEPCacheUtil.getProfileCount(new Long[] {id}));
        }
        // Slot 0 covers hours 0 to 3, so the 00:10 run of each schema is returned, in the order of
        // the ids passed.
        List<IntellAcaountExeInfo> running = PlanExecCache.getCacheProcessingFinishSchema(new Long[] {a, b}, 0);
        assertEquals(Arrays.asList(a, b), Arrays.asList(running.get(0).getId(), running.get(1).getId()));
    }

    @Test
    void yearlyScheduleWhoseTimeHasPassedTodayHasNoMoreRunsToday() {
        Calendar c = Calendar.getInstance();
        // Quartz-style fields are seconds, minutes, hours, day, month, weekday and year, so this
        // cron fires at 00:00:00 on today's date each year; that moment has already passed today.
        String cron = "0 0 0 " + c.get(Calendar.DATE) + " " + (c.get(Calendar.MONTH) + 1) + " ? *";
        assertTrue(new IntelExecShemaCalculate(new Long[0]).parserSehedulePlan(cron, null, null).isEmpty());
    }
}
