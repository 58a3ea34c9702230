// Stand-in for the budgeting app's member scopes: the member only, its children, or the member
// with all its descendants.
package kd.epm.eb.common.enums;

public enum RangeEnum {
    ONLY(0),
    CHILDREN(1),
    SELF_AND_DESCENDANTS(2);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
