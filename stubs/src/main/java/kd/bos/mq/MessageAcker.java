// Stand-in for the host platform's MessageAcker: confirms to the queue that a message was handled.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
