/*
 * Checks PlanExecutionSummarySendTask over the notify/schemas.sql schemas. A schema is notified
 * only when its condition ("fail" or "success") holds within the time window, it has notification
 * users, and at least one channel stays enabled. The window defaults to 24 hours and the parameter
 * lastHours widens it. A parameter set to 0 (string or number) disables that channel. Each test
 * collects the sent messages by schema id.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.data.StubDb;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class PlanExecutionSummarySendTaskTest {

    @BeforeEach
    void data() {
        StubDb.reset();
        MessageCenterServiceHelper.SENT.clear();
        // 2001 "fail": 2 failures in the last 24 h; 2002 "fail": only successes in 24 h, 6 failures 30 h ago;
        // 2003 "success" on sms+mcenter; 2004 has failures but no notification users.
        StubDb.runScript("notify/schemas.sql");
    }

    private static Map<Long, MessageInfo> run(Map<String, Object> params) {
        new PlanExecutionSummarySendTask().execute(RequestContext.get(), params);
        // Keyed by getBizDataId, the schema id. Collectors.toMap throws on a duplicate key, so two
        // messages for one schema would fail the test.
        return MessageCenterServiceHelper.SENT.stream().collect(Collectors.toMap(MessageInfo::getBizDataId, m -> m));
    }

    @Test
    void schemasMeetingTheirConditionNotifyTheirUsersAsTheExecutor() {
        Map<Long, MessageInfo> sent = run(new HashMap<>());

        // 2002 is left out because it has no failures within 24 h, and 2004 because no one is to
        // be notified.
        assertEquals(List.of(2001L, 2003L), sent.keySet().stream().sorted().collect(Collectors.toList()));
        MessageInfo a = sent.get(2001L);
        assertEquals("智能方案执行提醒", a.getTitle());
        assertEquals(List.of(100002L, 100003L), a.getUserIds());
        assertEquals(100001L, a.getSenderId());
        // The schema's enabled channels joined by commas, in this order.
        assertEquals("mcenter,email", a.getNotifyType());
        // Only the counts inside the window: 5 successes and 2 failures for Robot A.
        assertEquals(true, a.getContent().endsWith("智能方案[Robot A]成功5条数据，失败2条数据。"));
        assertEquals(true, sent.get(2003L).getContent().endsWith("成功1条数据，失败0条数据。"));
    }

    @Test
    void lastHoursWidensTheWindow() {
        Map<String, Object> params = new HashMap<>();
        params.put("lastHours", "48");
        MessageInfo b = run(params).get(2002L);

        // At 48 h the failures from 30 h ago fall inside: 4 successes and 6 failures, so the
        // "fail" condition now holds for 2002.
        assertEquals(true, b.getContent().endsWith("智能方案[Robot B]成功4条数据，失败6条数据。"));
        assertEquals(List.of(100002L), b.getUserIds());
    }

    @Test
    void aChannelSetToZeroIsLeftOutAndASchemaWithNoChannelLeftIsSkipped() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "0");
        // Without email, 2001 keeps only mcenter.
        assertEquals("mcenter", run(params).get(2001L).getNotifyType());

        MessageCenterServiceHelper.SENT.clear();
        params.clear();
        params.put("mcenter", "0");
        // An Integer 0 turns a channel off just as the string "0" does.
        params.put("sms", 0);
        Map<Long, MessageInfo> sent = run(params);

        // 2003 used only sms and mcenter, so with both off it is skipped. 2001 still has email.
        assertEquals(List.of(2001L), List.copyOf(sent.keySet()));
        assertEquals("email", sent.get(2001L).getNotifyType());
    }
}
