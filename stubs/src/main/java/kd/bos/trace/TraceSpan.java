// Stand-in for the host platform's TraceSpan: one traced section; no trace collector is rebuilt.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    TraceSpan() {
    }

    @Override
    public void close() {
    }
}
