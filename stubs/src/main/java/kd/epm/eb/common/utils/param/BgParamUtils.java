// Stand-in for the budgeting app's system parameters: each is the Java system property of that
// name, null when unset.
package kd.epm.eb.common.utils.param;

public class BgParamUtils {

    public static String loadStringParam(String name) {
        return System.getProperty(name);
    }
}
