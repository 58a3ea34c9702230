// Stand-in for the budgeting app's dimension: its number, name, none member and members in file
// order.
package kd.epm.eb.common.cache.impl;

import java.util.List;

public class Dimension {

    private final String number;

    private final String name;

    private final String noneNumber;

    private final List<Member> members;

    public Dimension(String number, String name, String noneNumber, List<Member> members) {
        this.number = number;
        this.name = name;
        this.noneNumber = noneNumber;
        this.members = members;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    public List<Member> getMembers() {
        return members;
    }
}
