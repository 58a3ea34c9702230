// Stand-in for the budgeting app's id helper: null and 0 are empty ids.
package kd.epm.eb.common.utils;

public class IDUtils {

    public static long toLong(Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            return 0L;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    public static boolean isNotEmptyLong(Long id) {
        return id != null && id != 0L;
    }

    public static boolean isEmptyLong(Long id) {
        return !isNotEmptyLong(id);
    }

    public static boolean isNotNull(Long id) {
        return isNotEmptyLong(id);
    }
}
