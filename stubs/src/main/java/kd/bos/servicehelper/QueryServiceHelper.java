// Stand-in for the platform's query service: reads the tables of the host data file, in memory.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<? extends Map<String, Object>>> tables = new ConcurrentHashMap<>();

    public static void loadTable(String entity, List<? extends Map<String, Object>> rows) {
        tables.put(entity, rows);
    }

    /**
     * The rows of the entity that pass every filter, holding the comma separated fields.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : tables.getOrDefault(entity, Collections.emptyList())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                Map<String, Object> values = new HashMap<>();
                for (String field : fields.split(",")) {
                    values.put(field.trim(), row.get(field.trim()));
                }
                result.add(new DynamicObject(values));
            }
        }
        return result;
    }
}
