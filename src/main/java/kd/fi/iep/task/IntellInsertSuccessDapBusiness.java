/*
 * Message consumer that records voucher-building business tasks. Each key/value pair of a Map
 * message becomes one iep_businesstask object, with entityid set to the key, business set to the
 * value and oper fixed to buildvoucher, and all of them are saved in one save call.
 * Acknowledgement happens in finally, so the message is acked whether or not the payload is a Map
 * or the save succeeds.
 */
package kd.fi.iep.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 接收消息，保存生成凭证的智能核算业务任务记录
 */
public class IntellInsertSuccessDapBusiness implements MessageConsumer {
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker) {
        try {
            if (msg instanceof Map) {
                // 获取消息
                HashMap<String, Object> map = (HashMap<String, Object>) msg;
                // 处理明细
                this.saveIntellBusiness(map);
            }
        } finally {
            // 确认消息
            acker.ack(messageId);
        }
    }

    private void saveIntellBusiness(HashMap<String, Object> map) {
        // The array is sized from the map so that index i fills it exactly; an empty map leads to
        // saving a zero-length array.
        DynamicObject[] intellBusinesses = new DynamicObject[map.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            intellBusinesses[i] = createIntellBusinessDb(key, value);
            i++;
        }
        SaveServiceHelper.save(intellBusinesses);
    }

    private DynamicObject createIntellBusinessDb(String key, Object value) {
        DynamicObject intellBusiness = new DynamicObject(EntityMetadataCache.getDataEntityType("iep_businesstask"));
        intellBusiness.set("business", value);
        intellBusiness.set("oper", "buildvoucher");
        intellBusiness.set("entityid", key);
        return intellBusiness;
    }
}
