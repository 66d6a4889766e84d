/*
 * System dimensions, each with a number and a short number. MdxMemberExpr uses BudgetPeriod's
 * number to find and shift the period member of a cell.
 */
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    BudgetPeriod("BudgetPeriod", "BP");

    private final String number;

    private final String shortNumber;

    SysDimensionEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
