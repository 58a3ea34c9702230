// Stand-in for the budgeting app's map builder.
package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    /**
     * A map of the keys and values given in turn: key1, value1, key2, value2 and so on.
     */
    public static Map<String, Object> ofMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>(keyValues.length);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
