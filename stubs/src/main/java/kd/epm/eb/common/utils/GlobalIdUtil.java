// Stand-in for the budgeting app's id generator: unique, increasing longs.
package kd.epm.eb.common.utils;

import java.util.concurrent.atomic.AtomicLong;

public class GlobalIdUtil {

    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return lastId.incrementAndGet();
    }
}
