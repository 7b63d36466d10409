/*
 * Opens the dashboard gl_intelldashboard on dashboard.sql as user 100001 and checks what it shows:
 * finished runs in entryentity, past and planned cards in six four-hour slots, counters in labels,
 * and a running schema's progress. Expectations depend on the wall clock, so each test computes
 * the current slot as hour / 4 and is skipped through assumeTrue if the slot changes while the
 * view loads. Calling the progress bar's tick triggers a reload. The reload must leave the
 * counters and rows unchanged, or, for a run whose lock has gone, close its log with status 3 and
 * an end date.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.IntelAccountingConstant;

class IntellIndexPluginTest {

    /**
     * Id of schema A, used both for its log row and for its executing lock key.
     */
    private static final long A = 1500000000000000001L;
    /**
     * Slot i's entry, schema and card-time fields end with this suffix, slot 0 taking "first".
     */
    private static final String[] SUFFIX = {"first", "second", "third", "fourth", "fifth", "sixth"};

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        StubDb.runScript("dashboard/dashboard.sql");
        RequestContext.get().setCurrUserId(100001L);
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_intelldashboard");
        return Host.open(p);
    }

    private static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    /** The cards of slot i as sorted "schema@HH:mm" (schemas A..E end in 1..5). */
    private static List<String> cards(FormView v, int i) {
        List<String> cards = new ArrayList<>();
        // Reads one card per row of the slot's explan entry and sorts them, so the order on the
        // view does not matter.
        for (DynamicObject row : v.getModel().getEntryEntity("explan" + SUFFIX[i])) {
            DynamicObject schema = row.getDynamicObject("schema" + SUFFIX[i]);
            cards.add(schema.getString("number") + "@" + row.getString("cardtime" + SUFFIX[i]));
        }
        Collections.sort(cards);
        return cards;
    }

    /**
     * Cards are planned at minute 59, so at(7) gives "07:59".
     */
    private static String at(int hour) {
        return String.format("%02d:59", hour);
    }

    @Test
    void dashboardShowsTodaysFinishedWorkPlannedCardsAndSameCountersAfterReload() {
        // Reads the slot before opening and the hour after; if the two straddle a four-hour
        // boundary, the test is skipped.
        int slot = LocalTime.now().getHour() / 4;
        FormView v = open();
        int hour = LocalTime.now().getHour();
        assumeTrue(slot == hour / 4, "slot changed during the test");

        DynamicObjectCollection users = (DynamicObjectCollection) v.getModel().getValue("userinfo");
        // The user field defaults to the current user.
        assertEquals(100001L, users.get(0).getLong("fbasedataid_id"));
        assertTrue(((ProgressBar) v.getControl("progressbarap")).isStarted());
        // the five newest completions of A and B; C (disabled), D (other user), E (schedule ended) are left out
        List<String> finished = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entryentity")) {
            finished.add(row.getString("exeinfo") + " " + row.getString("exenum"));
        }
        // Entries are newest first; there are 5 of them, while the counters report 7 completed.
        assertEquals(Arrays.asList("凭证,审核完成 6", "凭证,生成凭证完成 7", "凭证,审核完成 4", "凭证,提交完成 5", "凭证,审核完成 3"), finished);

        // past slots: one card per schema from its newest completion there; now and later: the planned runs (B before A)
        List<List<String>> past = Arrays.asList(Arrays.asList("A@00:15", "B@00:20"), Arrays.asList("A@04:15"),
                Arrays.asList("A@09:10"), List.of(), List.of(), List.of());
        for (int i = 0; i < 6; i++) {
            // This and later slots show A at 4i+3 and B at 4i+1, or B at the current hour in this
            // slot if that is later. At 10:xx, for example, slot 2 expects A@11:59 and B@10:59.
            List<String> expected = i < slot ? past.get(i)
                    : Arrays.asList("A@" + at(4 * i + 3), "B@" + at(i == slot ? Math.max(hour, 4 * i + 1) : 4 * i + 1));
            assertEquals(expected, cards(v, i), "slot " + i);
        }
        // not started: the next run of A and B in this slot, and every run (A 1, B 3) in each later slot
        int planned = 2 + 4 * (5 - slot);
        String counters = "已完成7/运行中0/总数" + (7 + planned);
        assertEquals(String.valueOf(planned), label(v, "processingnum"));
        assertEquals(counters, label(v, "accomplishandall"));
        // The current slot's time image is switched to the selected icon.
        assertEquals("/icons/pc/state/selected_13_13.png", v.controlMetadataUpdates().get("timeimg" + slot).get("imagekey"));

        ((ProgressBar) v.getControl("progressbarap")).tick();

        // A tick reloads without changing the counters or adding rows.
        assertEquals(String.valueOf(planned), label(v, "processingnum"));
        assertEquals(counters, label(v, "accomplishandall"));
        assertEquals(5, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void changingTheUsersReloadsForTheirSchemas() {
        int slot = LocalTime.now().getHour() / 4;
        FormView v = open();

        // Setting the users reloads the whole dashboard for 100002 alone.
        v.getModel().setValue("userinfo", new Long[] {100002L});

        assumeTrue(slot == LocalTime.now().getHour() / 4, "slot changed during the test");
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
        // 100002 sees only D, one run per slot from now on, so the total is 6 - slot, e.g. 4 at
        // slot 2.
        assertEquals("已完成0/运行中0/总数" + (6 - slot), label(v, "accomplishandall"));
        assertEquals(Arrays.asList("D@" + at(4 * slot + 3)), cards(v, slot));
    }

    @Test
    void runningSchemaShowsProgressWhileLockedAndIsFailedOnceItsLockIsFree() throws Exception {
        // Log 77 marks A as running since the current time.
        StubDb.connection().createStatement().execute("insert into t_gl_intellschemasumlog (fid, fintelschemaid, fexecstatus, fexecstartdate)"
                + " values (77, " + A + ", '1', CURRENT_TIMESTAMP)");
        // Progress 40 is the value the first progress bar then reports.
        IntellSchemeExecInfo.createIntellExecInfo(A).setPercent(40);
        // Holding A's executing lock makes the dashboard treat the run as live.
        DLock executing = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(A));
        assertTrue(executing.tryLock());
        try {
            FormView v = open();

            assertTrue(label(v, "accomplishandall").startsWith("已完成7/运行中1/"));
            // Only the first progress block is shown, for schema A at 40%.
            assertEquals(Boolean.TRUE, v.visibility().get("flexprogress0"));
            assertEquals(Boolean.FALSE, v.visibility().get("flexprogress1"));
            assertEquals("stopped 40% (40)", v.getControl("progressbarap0").describe());
            assertEquals(A, ((DynamicObject) v.getModel().getValue("progresslabel0")).getLong("id"));
            // Freeing the lock before the tick lets the reload see the run as no longer executing.
            executing.unlock();

            ((ProgressBar) v.getControl("progressbarap")).tick();

            // The tick dropped A's exec info and closed log 77 with status 3 and an end date.
            assertNull(IntellSchemeExecInfo.getInstance(A));
            try (ResultSet log = StubDb.connection().createStatement().executeQuery(
                    "select fexecstatus, fexecenddate from t_gl_intellschemasumlog where fid = 77")) {
                assertTrue(log.next());
                assertEquals("3", log.getString(1));
                assertTrue(log.getTimestamp(2) != null);
            }
            assertFalse(v.visibility().get("flexprogress0"));
        } finally {
            // Cleanup runs even if an assertion fails, so the lock and exec info do not carry over
            // into other tests.
            executing.unlock();
            IntellSchemeExecInfo.removeIntellExecInfo(A);
        }
    }
}
