/*
 * One cube cell: dimension number to member number, with its value.
 */
package kd.epm.eb.common.olapdao;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BGCell {

    /**
     * BgmdShrekDao uses this map as a hash key, so changing it after a save has begun breaks the
     * lookup.
     */
    private Map<String, String> memberMap = new HashMap<>();

    private BigDecimal value;

    public BGCell() {
    }

    public BGCell(Map<String, String> memberMap, BigDecimal value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A TreeMap prints dimensions in sorted order, e.g. {Account=A1, BudgetPeriod=P1}=5,
        // whatever the map's own order.
        return new TreeMap<>(memberMap) + "=" + value;
    }
}
