// Stand-in for the budgeting app's dimension member: its number and its parent's number.
package kd.epm.eb.common.cache.impl;

public class Member {

    private final String number;

    private final String parentNumber;

    public Member(String number, String parentNumber) {
        this.number = number;
        this.parentNumber = parentNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getParentNumber() {
        return parentNumber;
    }
}
