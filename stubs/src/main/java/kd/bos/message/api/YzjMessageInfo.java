// Stand-in for the host platform's YzjMessageInfo: a Yunzhijia message (text, receivers, or all users).
package kd.bos.message.api;

import java.util.List;

public class YzjMessageInfo {
    private String content;
    private List<Long> receiverList;
    private boolean toAllUser;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<Long> receiverList) {
        this.receiverList = receiverList;
    }

    public boolean isToAllUser() {
        return toAllUser;
    }

    public void setToAllUser(boolean toAllUser) {
        this.toAllUser = toAllUser;
    }
}
