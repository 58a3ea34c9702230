// Stand-in for the platform's query filter: a property compared with "=" or "in".
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Values are compared as text, so the number 9001 read from JSON matches the Long 9001.
     */
    public boolean test(Map<String, Object> row) {
        String actual = String.valueOf(row.get(property));
        if ("in".equalsIgnoreCase(cp)) {
            return ((Collection<?>) value).stream().anyMatch(v -> String.valueOf(v).equals(actual));
        }
        if ("=".equals(cp)) {
            return Objects.equals(String.valueOf(value), actual);
        }
        // Other operators throw here, unlike the platform's QFilter, which also takes >, < and
        // like.
        throw new UnsupportedOperationException(cp);
    }
}
