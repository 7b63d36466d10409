// Stand-in for the host platform's TXHandle: one open transaction; closing it commits unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.stub.data.StubDb;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private boolean closed;

    TXHandle() {
        StubDb.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            StubDb.end(!rollback);
        }
    }
}
