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
        // The message is acknowledged in finally, so it is not redelivered even if the delete
        // throws.
        try {
            // Non-Map messages are acknowledged and ignored. A Map that is not a HashMap fails the
            // cast but is still acknowledged.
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
        List<Object> deletePks = new ArrayList<>(map.size());
        String business = "";
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object key = entry.getKey();
            // Each entry overwrites business, so the filter uses the value of the last entry
            // iterated.
            business = (String) entry.getValue();
            deletePks.add(key);
        }
        QFilter qf = new QFilter("business", "=", business);
        QFilter qf2 = new QFilter("entityid", "in", deletePks);
        // Deletes rows whose entityid is any map key and whose business equals that single value.
        DeleteServiceHelper.delete("iep_businesstask", new QFilter[]{qf, qf2});
    }
}
