/*
 * Checks that IntellYunzhijiaMessage sends one Yunzhijia message per schema that has a responsible
 * person, to that person alone. The message carries the schema number, name and its success and
 * failure counts from the notify/schemas.sql fixtures.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.stub.data.StubDb;

class IntellYunzhijiaMessageTest {

    @BeforeEach
    void data() {
        StubDb.reset();
        // SENT is a static list in the stub helper and outlives each test, so it is emptied before
        // the run.
        MessageServiceHelper.SENT.clear();
        StubDb.runScript("notify/schemas.sql");
    }

    @Test
    void eachResponsiblePersonGetsTheCountsOfTheirSchema() {
        new IntellYunzhijiaMessage().execute(RequestContext.get(), new HashMap<>());

        // Schema 2003 has no responsible person; detail logs count whatever their time.
        assertEquals(List.of("Zhao 你好 ,编号 S01 方案 Robot A , 成功执行 2 条, 失败 1 条。",
                "Zhao 你好 ,编号 S02 方案 Robot B , 成功执行 0 条, 失败 1 条。",
                "Wang 你好 ,编号 S04 方案 Robot D , 成功执行 0 条, 失败 0 条。"),
                MessageServiceHelper.SENT.stream().map(YzjMessageInfo::getContent).collect(Collectors.toList()));
        // Messages follow schema order. The first two go to the same user because one person is
        // responsible for S01 and S02.
        assertEquals(List.of(List.of(100004L), List.of(100004L), List.of(100002L)),
                MessageServiceHelper.SENT.stream().map(YzjMessageInfo::getReceiverList).collect(Collectors.toList()));
        // Each message is addressed to its receiver list, not broadcast.
        assertEquals(false, MessageServiceHelper.SENT.get(0).isToAllUser());
    }
}
