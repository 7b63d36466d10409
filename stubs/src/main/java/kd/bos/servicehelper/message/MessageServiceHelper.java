// Stand-in for the host platform's MessageServiceHelper: sends Yunzhijia messages, here kept in a list.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.message.api.YzjMessageInfo;

public class MessageServiceHelper {
    /** Every Yunzhijia message sent, in order (the runner prints them, tests read them). */
    public static final List<YzjMessageInfo> SENT = new ArrayList<>();

    public static synchronized void sendYzjMessage(YzjMessageInfo message) {
        SENT.add(message);
    }
}
