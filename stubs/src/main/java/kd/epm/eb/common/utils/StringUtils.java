// Stand-in for the budgeting app's string helper.
package kd.epm.eb.common.utils;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
