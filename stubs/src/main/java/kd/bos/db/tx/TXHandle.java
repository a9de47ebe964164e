// Stand-in for the host platform: a transaction handle that records a rollback request.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private volatile boolean rollback;

    /**
     * Closing does nothing in this stub, so markRollback has no effect; on the platform, closing
     * the handle ends the transaction and rolls back if marked.
     */
    @Override
    public void close() {
    }

    public void markRollback() {
        rollback = true;
    }

}
