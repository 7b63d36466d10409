// Stand-in for the host platform's MessageConsumer: receives the messages of a queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker);
}
