/*
 * Static helpers for the calc service. One keeps the rules whose left members overlap a requested
 * scope, and one builds a cube number from a dataset id. One compares two cell lists by member
 * coordinates and returns the cells that are new or changed.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class AlgoCalcUtils {

    // the rules whose left members meet the scope in each dimension both name, but skipDims
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> memberInfo, List<RuleDto> rules, Set<String> skipDims) {
        // A rule passes when each of its left-member dimensions is skipped, is absent from
        // memberInfo, or shares at least one member with it, so a rule with no left members always
        // passes. For example, left Entity {E01} against a scope Entity {E02} drops the rule.
        return rules.stream().filter(rule -> rule.getLeftMembers().entrySet().stream().allMatch(entry ->
                (skipDims != null && skipDims.contains(entry.getKey())) || !memberInfo.containsKey(entry.getKey())
                        || !Collections.disjoint(entry.getValue(), memberInfo.get(entry.getKey()))))
                .collect(Collectors.toList());
    }

    public static String getCubeNumber(Long datasetId) {
        // Dataset 10 gives CUBE10, and a null id gives CUBEnull.
        return "CUBE" + datasetId;
    }

    /**
     * Keys the old cells by coordinate, then keeps each new cell whose coordinate has no old value
     * or an unequal one. compareTo makes 20 and 20.00 equal, so a change of scale alone is not
     * reported, and old cells missing from newCells are never returned.
     */
    public static LinkedList<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensions) {
        Map<List<String>, BigDecimal> oldValues = new HashMap<>(oldCells.size());
        oldCells.forEach(cell -> oldValues.put(coordinate(cell, dimensions), cell.getValue()));
        return newCells.stream().filter(cell -> {
            BigDecimal oldValue = oldValues.get(coordinate(cell, dimensions));
            return oldValue == null || oldValue.compareTo(cell.getValue()) != 0;
        }).collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Member numbers follow the order of dimensions, so two cells with the same members give equal
     * list keys; a dimension the cell lacks puts null in its slot.
     */
    private static List<String> coordinate(BGCell cell, List<Dimension> dimensions) {
        return dimensions.stream().map(d -> cell.getMemberMap().get(d.getNumber())).collect(Collectors.toList());
    }
}
