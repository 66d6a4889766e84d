/*
 * A leaf of the formula tree that refers to a member, holding the key of a RuleRightItemDto in the
 * environment. It renders as an MDX tuple of its referenced members, or for the left side as a set
 * of the main dimension's left members. It evaluates by laying its referenced members over the
 * target cell, shifting the budget period if the item asks, and looking up the resulting cell in
 * the environment's values.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;

public class MdxMemberExpr extends Expr {

    private final String memberKey;

    public MdxMemberExpr(String memberKey) {
        this.memberKey = memberKey;
    }

    // {[Main].[A1],[Main].[A3]}: the left members of the main dimension
    public String toLeftShrekString(Environment env) {
        String mainDimNumber = env.getMainDimNumber();
        // Members appear in the set's iteration order.
        return env.getLeftMembers().get(mainDimNumber).stream()
                .map(number -> "[" + mainDimNumber + "].[" + number + "]").collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public String toShrekString(Environment env) {
        // Example: {Account:{A2}} renders as "([Account].[A2])". With several dimensions, their
        // order follows the HashMap.
        return refMembers(env).entrySet().stream()
                .map(e -> "[" + e.getKey() + "].[" + e.getValue() + "]").collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public BigDecimal evaluate(Environment env) {
        // Copying keeps the environment's target unchanged. Example: target {Account:A1,
        // BudgetPeriod:P2}, ref {Account:A2} and offset -1 give {Account:A2, BudgetPeriod:P1},
        // provided P1 comes just before P2 among the same-leaf default-tree members.
        Map<String, String> cell = new HashMap<>(env.getTarget());
        cell.putAll(refMembers(env));
        Integer periodOffset = env.getRuleRightItemDtoMap().get(memberKey).getPeriodOffset();
        if (periodOffset != null && periodOffset != 0) {
            String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
            // A cell without a BudgetPeriod member passes null as the number, which matches no
            // member, so the result is null.
            Member member = env.getModelCache().getMemberOffset(bpDimNumber, cell.get(bpDimNumber), periodOffset);
            // Null when the shift runs past either end of the list.
            if (member == null) {
                return null;
            }
            cell.put(bpDimNumber, member.getNumber());
        }
        // An absent cell gives null, which BinaryExpr's + and - treat as 0.
        return env.getValues().get(cell);
    }

    // the last member of each set
    private Map<String, String> refMembers(Environment env) {
        RuleRightItemDto item = env.getRuleRightItemDtoMap().get(memberKey);
        Map<String, String> members = new HashMap<>(16);
        // Guava's Iterables.getLast throws NoSuchElementException on an empty set.
        item.getRefMemberMap().forEach((dimNumber, numbers) -> members.put(dimNumber, Iterables.getLast(numbers)));
        return members;
    }
}
