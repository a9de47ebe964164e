// Stand-in for the host platform: asks a query for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
