/*
 * Shared entry point for calc requests. It prepares rules in place by defaulting their view maps
 * and pruning left members to those the model holds. It reads and writes cube cells through
 * BgmdShrekDao, using the cube number from AlgoCalcUtils. singleCalc parses each rule, reads the
 * scope without the dimensions its right items pin, and evaluates the right side at every target
 * in the scope narrowed to the left members. filterRulesRangeMember looks members up through each
 * rule's view map, which checkRuleViewNeedUpgrade fills when it is null or empty.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.MapUtils;

public class OlapManager {

    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Eagerly built; the class keeps no mutable fields, so one instance serves every caller.
     */
    private static final OlapManager INSTANCE = new OlapManager();

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    // a rule without a view map takes the request's
    public void checkRuleViewNeedUpgrade(AlgoCalcRequest request) {
        for (RuleDto rule : request.getRules()) {
            if (MapUtils.isEmpty(rule.getViewMap())) {
                // emptyIfNull gives an empty map when the request has none, so later view lookups
                // get null instead of failing on a null map.
                rule.setViewMap(MapUtils.emptyIfNull(request.getViewMap()));
            }
        }
    }

    // drops left members the model does not hold (a split rule shares the map with its source)
    public void filterRulesRangeMember(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        for (RuleDto rule : request.getRules()) {
            // Building a new map and new sets leaves the shared original untouched. A dimension
            // whose members are all unknown stays as a key with an empty set, which makes
            // singleCalc produce no targets for that rule.
            Map<String, Set<String>> leftMembers = new HashMap<>(16);
            rule.getLeftMembers().forEach((dimNumber, numbers) -> leftMembers.put(dimNumber, numbers.stream()
                    .filter(number -> modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber), number) != null)
                    .collect(Collectors.toSet())));
            rule.setLeftMembers(leftMembers);
        }
    }

    // a dimension absent from the scope is open
    public List<BGCell> queryList(QueryRequest request) {
        // The dataset id selects the cube, so dataset 10 reads CUBE10.
        return BgmdShrekDao.getInstance().queryList(ModelCacheContext.getOrCreate(request.getModelId()).getModelobj(),
                AlgoCalcUtils.getCubeNumber(request.getDatasetId()), request.getMemberInfo());
    }

    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
        // The isDataLockThrowErr flag of the write option is passed through; with a default
        // option, the test expects a locked cell to make the whole save throw and write nothing.
        List<BGCell> saved = BgmdShrekDao.getInstance().save(ModelCacheContext.getOrCreate(request.getModelId()).getModelobj(),
                AlgoCalcUtils.getCubeNumber(request.getDatasetId()), request.getCells(), writeOption.isDataLockThrowErr());
        // The save context may be null, and then the log line prints null for the audit event.
        SaveDataContext context = OlapContext.getSaveDataContext();
        log.info("saveList,auditEvent:" + (context == null ? null : context.getAuditEvent()) + ",saved:" + saved.size());
        return saved;
    }

    // over the scope narrowed to each rule's left members, reading the scope less the dimensions that
    // the right items name (and the period, for an offset)
    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Fixes one order of dimensions so each cartesian-product row can be matched back to
        // dimension names by index.
        List<String> dimNumbers = new ArrayList<>(memberInfo.keySet());
        List<BGCell> results = new ArrayList<>(16);
        for (RuleDto rule : request.getRules()) {
            Parse2RPN parse2RPN = new Parse2RPN(rule.getFormulaString());
            // A formula that does not parse stops the whole call before anything is read or
            // returned.
            parse2RPN.parse();
            // A copy, so removing pinned dimensions leaves memberInfo intact. A removed dimension
            // becomes open in queryList, so a right item pinned to Revenue is found even when
            // Revenue is outside the requested accounts, and an offset period such as M01 for
            // target M02 is read too.
            Map<String, Set<String>> readScope = new HashMap<>(memberInfo);
            for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
                readScope.keySet().removeAll(item.getRefMemberMap().keySet());
                if (item.getPeriodOffset() != null && item.getPeriodOffset() != 0) {
                    readScope.remove(SysDimensionEnum.BudgetPeriod.getNumber());
                }
            }
            Environment env = new Environment();
            env.setModelCache(ModelCacheContext.getOrCreate(request.getModelId()));
            // Two right items with the same memberKey make toMap throw IllegalStateException.
            env.setRuleRightItemDtoMap(rule.getRuleRightItemDto().stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v)));
            // Values are keyed by the complete member map of each read cell.
            env.setValues(queryList(new QueryRequest(request.getModelId(), request.getDatasetId(), readScope)).stream()
                    .collect(Collectors.toMap(BGCell::getMemberMap, BGCell::getValue)));
            // Each combination is one target. A dimension named on the left uses the scope
            // intersected with the left members, and any other uses the whole scope. Scope Account
            // {Revenue, Cost, Profit}, Entity {E01}, BudgetPeriod {M02, M03} with left Account
            // {Profit} gives 1×1×2 = 2 targets.
            for (List<String> members : Sets.cartesianProduct(dimNumbers.stream().map(dimNumber -> rule.getLeftMembers().containsKey(dimNumber)
                    ? Sets.intersection(memberInfo.get(dimNumber), rule.getLeftMembers().get(dimNumber)) : memberInfo.get(dimNumber))
                    .collect(Collectors.toList()))) {
                Map<String, String> target = new HashMap<>(16);
                for (int i = 0; i < dimNumbers.size(); i++) {
                    target.put(dimNumbers.get(i), members.get(i));
                }
                env.setTarget(target);
                // The formula parses as left = right, and only the right operand is evaluated, at
                // the target just set on env.
                BigDecimal value = ((BinaryExpr) parse2RPN.getExpr()).getRight().evaluate(env);
                // A null result adds no cell; the test shows 1/0 and null-null giving null.
                if (value != null) {
                    results.add(new BGCell(target, value));
                }
            }
        }
        // Nothing is written here. Every rule reads the cube, not the results of earlier rules, so
        // one rule's output is not an input to the next rule in the same call.
        return results;
    }
}
