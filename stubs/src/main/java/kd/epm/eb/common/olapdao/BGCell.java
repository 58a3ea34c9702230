// Stand-in for the budgeting app's cell: its value, a Long or a BigDecimal.
package kd.epm.eb.common.olapdao;

public class BGCell {

    private final Object value;

    public BGCell(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
