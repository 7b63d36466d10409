/*
 * Message consumer that deletes iep_businesstask records named in a message whose payload maps
 * business-data keys to a business value. Keys are grouped by business, and each group is removed
 * with one delete call. Acknowledgement happens in finally, so the message is acked even when the
 * payload is not a Map or the delete throws.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class IntellDapBusiness implements MessageConsumer {
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker) {
        try {
            if (msg instanceof Map) {
                // 获取消息
                HashMap<String, Object> map = (HashMap<String, Object>) msg;
                // 处理明细
                this.deleteIntellBusiness(map);
            }
        } finally {
            // 确认消息
            acker.ack(messageId);
        }
    }

    /**
     * 删除智能核算的业务数据
     *
     * @param map 消息内容，键为业务数据主键，值为业务
     */
    private void deleteIntellBusiness(HashMap<String, Object> map) {
        // 每条按自身的（业务数据主键，业务）删除：同一业务的主键合并为一次删除
        Map<String, List<Object>> deletePks = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // For {101: A, 102: A, 103: B} this gives two deletes: business A with entityid in
            // [101, 102], and business B with entityid in [103].
            deletePks.computeIfAbsent((String) entry.getValue(), business -> new ArrayList<>()).add(entry.getKey());
        }
        for (Map.Entry<String, List<Object>> entry : deletePks.entrySet()) {
            QFilter qf = new QFilter("business", "=", entry.getKey());
            QFilter qf2 = new QFilter("entityid", "in", entry.getValue());
            DeleteServiceHelper.delete("iep_businesstask", new QFilter[]{qf, qf2});
        }
    }
}
