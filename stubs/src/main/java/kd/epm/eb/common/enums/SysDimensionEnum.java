// Stand-in for the budgeting app's system dimensions.
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    BudgetPeriod("BudgetPeriod"),
    Account("Account");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
