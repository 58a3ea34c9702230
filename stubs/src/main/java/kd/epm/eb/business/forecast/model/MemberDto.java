// Stand-in for the budgeting app's member reference: a member number and its scope
// (a RangeEnum index as text).
package kd.epm.eb.business.forecast.model;

public class MemberDto {

    private String number;

    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
