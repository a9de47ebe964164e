// Stand-in for the host platform: the database facade's global id generator.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000000000000L);

    private DB() {
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = NEXT_ID.getAndIncrement();
        return ids;
    }

    public static long genGlobalLongId() {
        return NEXT_ID.getAndIncrement();
    }
}
