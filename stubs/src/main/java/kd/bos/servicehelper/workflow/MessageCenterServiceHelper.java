// Stand-in for the host platform's MessageCenterServiceHelper: sends message-centre messages, here kept in a list.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Every message sent, in order (the runner prints them, tests read them). */
    public static final List<MessageInfo> SENT = new ArrayList<>();
    private static long nextId = 1;

    /**
     * Sends each message that has receivers (it gets an id); one without receivers fails. The answer:
     * success (none failed), description, data {successMsgIds, failMsgs (message to reason)}.
     */
    public static synchronized Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> successMsgIds = new ArrayList<>();
        Map<MessageInfo, String> failMsgs = new LinkedHashMap<>();
        for (MessageInfo message : messages) {
            if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
                failMsgs.put(message, "no receiver");
                continue;
            }
            message.setId(nextId++);
            SENT.add(message);
            successMsgIds.add(message.getId());
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", successMsgIds);
        data.put("failMsgs", failMsgs);
        Map<String, Object> result = new HashMap<>();
        result.put("success", failMsgs.isEmpty());
        result.put("description", String.format("sent %d, failed %d", successMsgIds.size(), failMsgs.size()));
        result.put("data", data);
        return result;
    }
}
