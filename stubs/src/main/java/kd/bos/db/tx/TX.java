// Stand-in for the host platform: transaction scopes (no real transactions in memory).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

}
