/*
 * One right-hand operand of a rule, found by memberKey. It holds the members it references in each
 * dimension, an optional budget-period offset and the formula members behind it. MdxMemberExpr
 * reads the member map and the offset when it renders or evaluates the operand.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleRightItemDto {

    /**
     * The key under which Environment's item map stores this item and under which MdxMemberExpr
     * asks for it.
     */
    private String memberKey;

    // the last member of each set is read
    private Map<String, Set<String>> refMemberMap = new HashMap<>();

    /**
     * Null or 0 leaves the period unchanged. Any other value moves the cell's BudgetPeriod member
     * by that many places through getMemberOffset, and moving past either end makes the operand's
     * value null.
     */
    private Integer periodOffset;

    private boolean periodshift;

    private String refFunctionKey;

    /**
     * Starts empty and is replaced whole by the setter.
     */
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>();

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setPeriodshift(boolean periodshift) {
        this.periodshift = periodshift;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }
}
