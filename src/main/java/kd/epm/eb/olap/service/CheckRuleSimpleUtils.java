/*
 * Chooses how a rule is calculated by looking up the lock state of each left member in the model
 * cache, dimension by dimension, and then checking its right items for period offsets or function
 * references.
 */
package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

public class CheckRuleSimpleUtils {

    // AllDataLock: all left members of a dimension are locked; AlgoCalc: some are, or an offset or function is referenced
    public static CheckResult check(IModelCacheHelper modelCache, RuleDto rule) {
        boolean someLocked = false;
        for (Map.Entry<String, Set<String>> entry : rule.getLeftMembers().entrySet()) {
            String dimNumber = entry.getKey();
            // A member the model does not hold counts as unlocked, so a dimension with an unknown
            // member never reaches AllDataLock.
            long locked = entry.getValue().stream().filter(number -> {
                Member member = modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber), number);
                return member != null && member.isLocked();
            }).count();
            // The first dimension whose members are all locked ends the check; an empty member set
            // gives 0 locked and does not count.
            if (locked > 0 && locked == entry.getValue().size()) {
                return CheckResult.AllDataLock;
            }
            someLocked |= locked > 0;
        }
        boolean offsetOrFunction = rule.getRuleRightItemDto().stream().anyMatch(item ->
                (item.getPeriodOffset() != null && item.getPeriodOffset() != 0) || StringUtils.isNotEmpty(item.getRefFunctionKey()));
        // OlapCalc results only when no left member is locked and no right item has a non-zero
        // offset or a function key.
        return someLocked || offsetOrFunction ? CheckResult.AlgoCalc : CheckResult.OlapCalc;
    }
}
