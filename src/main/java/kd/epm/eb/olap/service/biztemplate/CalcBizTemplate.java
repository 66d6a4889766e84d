/*
 * Runs business-rule calculations for a model's dataset and gathers the resulting cells. doService
 * first splits each rule with period offsets into one rule per budget period, replacing offset
 * references with concrete periods. It then checks each split rule. Rules on fully locked data are
 * skipped, simple rules go through olapCalcStrategy into shrekCalc, and the rest go through
 * algoCalcStrategy, which calculates, diffs against stored data and saves. Results pile up in the
 * instance's bgCells field, and timings go to stats, which afterDoService logs once at the end.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class CalcBizTemplate {

    private static final Log log = LogFactory.getLog(CalcBizTemplate.class);

    /**
     * Only its returnChangeData flag is read here. setReturnChangeData sets it, and both
     * calculation strategies consult it to decide whether to return only changed cells.
     */
    private OlapCalcOption calcOption = new OlapCalcOption();

    /**
     * Passed to saveList in compareSave, which sets dataLockThrowErr to false on this object
     * before every save, including an object supplied through setWriteOption.
     */
    private OlapWriteOption writeOption = new OlapWriteOption();

    /**
     * Collects cells from every split rule that doService runs. It is never cleared, so a second
     * doService call on the same instance returns the earlier cells too; newInstance gives an
     * empty one.
     */
    List<BGCell> bgCells = new ArrayList<>(16);

    /**
     * Holds one stat item per strategy call and per split source rule. afterDoService writes them
     * all to the log in one message.
     */
    private Stats stats = new Stats("CalcBizTemplate");


    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    private CalcBizTemplate() {
    }

    /**
     * The request object is changed in place: its rule list is replaced for each split rule and
     * may be narrowed again by algoCalcStrategy. After the call it holds only the last rule
     * processed.
     */
    public final List<BGCell> doService(AlgoCalcRequest request) {
        log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
        List<RuleDto> rules = request.getRules();
        // Rule numbers joined by commas, for example "R1,R2". They are recorded as trace info only
        // when no save context exists yet.
        String traceOpInfo = rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));
        // 插入日志所需的上下文变量
        beforeDoService(traceOpInfo);
        // Rules without offsets come back unchanged. Rules with offsets may expand into several,
        // so the loop below can run more times than there were input rules.
        List<RuleDto> newRules = getNewRulesByOffset(request, rules);
        request.setRules(Lists.newArrayList(newRules.get(0)));
        for (RuleDto newRule : newRules) {
            request.setRules(Lists.newArrayList(newRule));
            // The check runs on each split rule, as rules differ in complexity and locked periods.
            // Because the list passed holds one rule, checkRuleSimple never takes its size
            // shortcut here.
            CheckResult checkResult = checkRuleSimple(request);
            // AllDataLock skips this rule: nothing of it is returned or saved.
            if (CheckResult.AllDataLock == checkResult) {
                continue;
            } else if (CheckResult.OlapCalc == checkResult) {
                bgCells.addAll(olapCalcStrategy(request));
            } else {
                bgCells.addAll(algoCalcStrategy(request));
            }
        }
        // Runs after every split rule has been handled, so the logged size and sample reflect the
        // combined result.
        afterDoService();
        return bgCells;
    }

    /**
     * <p>
     *      将偏移的公式按预算期间分离成多条规则，每条规则对应一个期间
     *      最终执行的效果与传来的规则（请求内容）一致，只不过是分离为多条规则执行
     * </p>
     *
     * @param request
     * @param rules
     */
    private List<RuleDto> getNewRulesByOffset(AlgoCalcRequest request, List<RuleDto> rules) {
        // Output keeps the input order of source rules. Split rules from one source appear
        // together, ordered by period number.
        List<RuleDto> newRules = new ArrayList<>(rules.size());
        // The model cache supplies budget-period members for the fallback ranges and the offset
        // targets for each period.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Dimension bpDim = modelCache.getDimension(bpDimNumber);
        for (RuleDto rule : rules) {
            if (rule.getOffsetMap().isEmpty()) {
                newRules.add(rule);
                // 当前规则没有参与偏移，则直接执行该规则即可
                continue;
            }
            // 左侧成员，解析出预算期间的左值
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            Set<String> bpMembers = leftMembers.get(bpDimNumber);
            if (CollectionUtils.isEmpty(bpMembers)) {
                // 左侧未指定预算期间时，使用所有预算期间（全叶子或全成员）
                if (rule.getNewLeafFeature() == LeafFeature.LEAF) {
                    // 使用全叶子预算期间
                    bpMembers = bpDim.getAllMembers().stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    // 使用全部预算期间
                    bpMembers = bpDim.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
            }
            // 将偏移请求参数的期间和规则左侧的期间求交集，如果没有交集则使用规则原本期间执行即可
            Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // The request must carry a budget-period set, because Guava's intersection rejects
            // null. The result is a live view, so it is copied below before the set is reused.
            Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
            // An empty intersection means the request does not touch any period this rule writes,
            // so the rule runs unsplit with its offsets intact.
            if (CollectionUtils.isEmpty(intersection)) {
                newRules.add(rule);
                continue;
            }
            bpMembers = new HashSet<>(intersection);
            // 按期间编码从小到大依次生成规则
            List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
            // One stat item covers all split rules from one source rule. It is closed only after
            // the loop over periods.
            Stats.StatItem getNewRulesByOffset = stats.createStatItem("getNewRulesByOffset");
            getNewRulesByOffset.append("srcRule:" + rule.getNumber());
            getNewRulesByOffset.append("bpMembers-size:" + bpMembers.size());
            for (String bpMember : sortList) {
                RuleDto newRule = new RuleDto();
                try {
                    // BeanUtils copies the properties by reference, so any map or list the code
                    // below does not replace is still shared with the source rule.
                    BeanUtils.copyProperties(newRule, rule);
                    // For example, source rule "R1" split on periods "P1" and "P2" yields "R1_P1"
                    // and "R1_P2".
                    newRule.setNumber(rule.getNumber() + "_" + bpMember);
                    // 设置左侧期间
                    Map<String, Set<String>> newLeftMembers = new HashMap<>(16);
                    newRule.setLeftMembers(newLeftMembers);
                    for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
                        String dimNum = entry.getKey();
                        if (bpDimNumber.equals(dimNum)) {
                            // Only the budget-period entry gets a new single-member set. Other
                            // dimensions reuse the source rule's set objects.
                            newLeftMembers.put(bpDimNumber, Sets.newHashSet(bpMember));
                        } else {
                            newLeftMembers.put(dimNum, entry.getValue());
                        }
                    }
                    // 左侧未指定预算期间时，拆分后的规则同样只计算当前期间
                    newLeftMembers.putIfAbsent(bpDimNumber, Sets.newHashSet(bpMember));
                    // 规则的右侧并集成员
                    Map<String, Set<String>> newUnionPageRightMembers = new HashMap<>(16);
                    // 需偏移的成员和偏移后对应的期间，下面有说明用途
                    Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
                    // bpMember偏移为null的成员
                    Set<String> notOffsetBpMemSet = new HashSet<>(16);
                    // 剩余公式函数偏移
                    Map<String, Integer> funcOffsetMap = new HashMap<>(16);
                    // Rebuilt rather than copied. Items whose offset period does not exist are
                    // left out of it entirely.
                    List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
                    List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
                        // 当右侧成员的期间偏移不为0 && 非期间平移 && 没有引用函数
                        // 这些场景下该成员才进行修改期间
                        Integer periodOffset = ruleRightItemDto.getPeriodOffset();
                        String memberKey = ruleRightItemDto.getMemberKey();
                        // Periodshift items, items with no offset or an offset of zero, and
                        // function-referenced items fall to the else branch unchanged.
                        if (!ruleRightItemDto.isPeriodshift() && periodOffset != null && periodOffset != 0
                                && !StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey())) {
                            RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
                            BeanUtils.copyProperties(newRuleRightItemDto, ruleRightItemDto);
                            List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
                            List<FormulaMemberDto> newFormulaMemberList = new ArrayList<>(16);
                            newRuleRightItemDto.setFormulaMemberList(newFormulaMemberList);
                            // The new list starts with the original formula members. The resolved
                            // period member is added after them, so the source item's list is not
                            // modified.
                            newFormulaMemberList.addAll(formulaMemberList);
                            FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                            // Resolves the concrete period for this split. For example,
                            // getMemberOffset(budget period, "P3", -1) returns the member the
                            // model cache places one step from P3, or null if there is none.
                            Member memberOffset = modelCache.getMemberOffset(bpDimNumber, bpMember, periodOffset);
                            if (memberOffset != null) {
                                formulaMemberDto.setId(memberOffset.getId());
                                String bpMemberNum = memberOffset.getNumber();
                                formulaMemberDto.setNumber(bpMemberNum);
                                formulaMemberDto.setLongNumber(memberOffset.getLongNumber());
                                formulaMemberDto.setName(memberOffset.getName());
                                formulaMemberDto.setDimNumber(bpDimNumber);
                                formulaMemberDto.setDimShortNumber(SysDimensionEnum.BudgetPeriod.getShortNumber());
                                formulaMemberDto.setVariable(false);
                                newFormulaMemberList.add(formulaMemberDto);

                                Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
                                // 深拷贝，也深拷贝泛型对象，避免多次偏移导致偏移失败的问题
                                Map<String, Set<String>> newRefMemberMap = new HashMap<>(16);
                                refMemberMap.forEach((dim, memSet) -> {
                                    newRefMemberMap.put(dim, new LinkedHashSet<>(memSet));
                                });
                                // The resolved period is added to any periods the item already
                                // referenced rather than replacing them.
                                Set<String> bpMemberSet = newRefMemberMap.computeIfAbsent(bpDimNumber, k -> new LinkedHashSet<>(16));
                                bpMemberSet.add(bpMemberNum);
                                newRuleRightItemDto.setRefMemberMap(newRefMemberMap);

                                // Remembered so the same period can be added to the item's
                                // rightMembers and rightPageMembers entries once those are copied.
                                newRightItemBpMemMap.put(memberKey, bpMemberNum);
                                newRuleRightItemDtoList.add(newRuleRightItemDto);
                                for (Map.Entry<String, Set<String>> entry : newRefMemberMap.entrySet()) {
                                    String dimNumber = entry.getKey();
                                    Set<String> refMember = entry.getValue();
                                    // The union is built from the copied ref maps, so it includes
                                    // the resolved offset period for each split rule.
                                    newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                                }
                            } else {
                                // 偏移为null的成员，这里不将其放入规则右侧信息，因为返回的是null，那么引用的单元格会是null
                                notOffsetBpMemSet.add(memberKey);
                            }
                            // 将当前的偏移置为null
                            newRuleRightItemDto.setPeriodOffset(null);
                        } else {
                            // 引用函数的成员保留其偏移
                            if (StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey()) && periodOffset != null) {
                                // Function-referenced offsets survive only in funcOffsetMap, which
                                // becomes the split rule's offsetMap below.
                                funcOffsetMap.put(memberKey, periodOffset);
                            }
                            // The same item object is shared with the source rule and with every
                            // other split rule. It must not be changed later.
                            newRuleRightItemDtoList.add(ruleRightItemDto);
                            Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
                            for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                                String dimNumber = entry.getKey();
                                Set<String> refMember = entry.getValue();
                                newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                            }
                        }
                    }
                    newRule.setRuleRightItemDto(newRuleRightItemDtoList);
                    newRule.setUnionPageRightMembers(newUnionPageRightMembers);

                    // 右侧成员
                    Map<String, Map<String, Set<String>>> rightMembers = rule.getRightMembers();
                    Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(16);
                    // Entries for members with no offset target are dropped. The rest are copied
                    // two levels deep, so adding the offset period below leaves the source rule
                    // untouched.
                    rightMembers.forEach((memKey, rightMemberMap) -> {
                        if (!notOffsetBpMemSet.contains(memKey)) {
                            Map<String, Set<String>> newRightMemberMap = new HashMap<>(16);
                            rightMemberMap.forEach((dim, memSet) -> {
                                newRightMemberMap.put(dim, new HashSet<>(memSet));
                            });
                            newRightMembers.put(memKey, newRightMemberMap);
                        }
                    });
                    newRule.setRightMembers(newRightMembers);
                    // 右侧主页面满足条件成员
                    Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
                    Map<String, Map<String, Set<String>>> newRightPageMembers = new HashMap<>(16);
                    rightPageMembers.forEach((memKey, rightPageMemberMap) -> {
                        if (!notOffsetBpMemSet.contains(memKey)) {
                            Map<String, Set<String>> newRightPageMemberMap = new HashMap<>(16);
                            rightPageMemberMap.forEach((dim, memSet) -> {
                                newRightPageMemberMap.put(dim, new HashSet<>(memSet));
                            });
                            newRightPageMembers.put(memKey, newRightPageMemberMap);
                        }
                    });
                    newRule.setRightPageMembers(newRightPageMembers);

                    // 将偏移后的期间放入右侧成员
                    newRightItemBpMemMap.forEach((memKey, bpMemNum) -> {
                        Map<String, Set<String>> rightMemMap = newRightMembers.get(memKey);
                        if (rightMemMap != null) {
                            // Adds to the copied set built above, so the source rule's member sets
                            // are left unchanged.
                            Set<String> bpMemSet = rightMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
                            bpMemSet.add(bpMemNum);
                        }
                        Map<String, Set<String>> rightPageMemMap = newRightPageMembers.get(memKey);
                        if (rightPageMemMap != null) {
                            Set<String> bpMemSet = rightPageMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
                            bpMemSet.add(bpMemNum);
                        }
                    });

                    // Only function-referenced offsets are left. A split rule with none gets an
                    // empty offset map, which also keeps it from being split again.
                    newRule.setOffsetMap(funcOffsetMap);
                    // 只保留函数偏移成员对应的期间偏移值
                    Map<String, Long> periodOffsetMap = JsonUtils.readValue(rule.getPeriodOffset(), new TypeReference<Map<String, Long>>() {
                    });
                    Map<String, Long> funcPeriodOffsetMap = new HashMap<>(16);
                    for (String memberKey : funcOffsetMap.keySet()) {
                        if (periodOffsetMap.containsKey(memberKey)) {
                            funcPeriodOffsetMap.put(memberKey, periodOffsetMap.get(memberKey));
                        }
                    }
                    if (funcPeriodOffsetMap.isEmpty()) {
                        // Null rather than "{}" when no function offset remains for this split
                        // rule.
                        newRule.setPeriodOffset(null);
                    } else {
                        newRule.setPeriodOffset(JsonUtils.getJsonString(funcPeriodOffsetMap));
                    }

                    String formulaString = rule.getFormulaString();
                    for (String memberKey : notOffsetBpMemSet) {
                        String memberKeyStr = "MBR:\\[" + memberKey + "]";
                        // Each "MBR:[key]" for a member with no offset target becomes "1*null".
                        // For example, "MBR:[m2]+MBR:[m3]" with m2 unresolved becomes
                        // "1*null+MBR:[m3]", so that term yields null instead of reading a cell
                        // that has no union entry.
                        formulaString = formulaString.replaceAll(memberKeyStr, "1*null"); // 因为没有添加结果并集
                    }
                    if (notOffsetBpMemSet.size() > 0) {
                        getNewRulesByOffset.append("notOffsetBpMem-rule:" + newRule.getNumber());
                        getNewRulesByOffset.append("notOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
                    }
                    newRule.setFormulaString(formulaString);
                    newRules.add(newRule);
                } catch (Exception e) {
                    log.error("getNewRulesByOffset-error:", e);
                    // Any failure while splitting, including property-copy or JSON errors, stops
                    // the whole service with the cause's message.
                    throw new KDBizException(e.getMessage());
                }
            }
            getNewRulesByOffset.close();
        }
        return newRules;
    }

    private List<BGCell> algoCalcStrategy(AlgoCalcRequest request) {
        Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
        List<BGCell> bgCells = new ArrayList<>(16);
        List<RuleDto> rules = request.getRules();
        // Filtering can leave no rules. In that case nothing is calculated or saved, and an empty
        // list is returned.
        if (request.getOptions().getNeedFilterRule()) {
            // 规则过滤范围成员
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);
            if (ruleDtos.isEmpty()) {
                algoCalc.appendAndClose("rule is not in scope.");
                return bgCells;
            }
            request.setRules(ruleDtos);
        }
        // Returns calculated cells only. They are written to the store in compareSave below.
        bgCells = algoCalc(request);
        algoCalc.close();
        Stats.StatItem save = stats.createStatItem("save");
        // Compares against stored values and saves only cells that changed. The return value is
        // what saveList returns.
        List<BGCell> changeCells = compareSave(request, bgCells);
        if (calcOption.isReturnChangeData()) {
            // Without the flag, the full calculated list is returned even though only changed
            // cells were saved.
            bgCells = changeCells;
        }
        // 返回差异对比的结果
        save.close();
        return bgCells;
    }

    private void afterDoService() {
        // The sample is the first collected cell, or the word "null" when nothing was produced.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
    }

    private List<BGCell> olapCalcStrategy(AlgoCalcRequest srcRequest) {
        Stats.StatItem shrekCalc = stats.createStatItem("shrekCalc");
        List<BGCell> bgCells = new ArrayList<>(16);
        Map<String, Set<String>> memberInfo = srcRequest.getMemberInfo();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(srcRequest.getModelId());

        // This checks getLeafFeature from the algo package, not the getNewLeafFeature used when
        // splitting rules.
        if (srcRequest.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
            memberInfo = filterLeafScope(memberInfo, srcRequest, modelCache);
        }
        // Null appears only when leaf filtering left some dimension with no leaf members. In that
        // case the rule is skipped and nothing is queried or written.
        if (memberInfo == null) {
            shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
            return bgCells;
        }
        // A new request carries the leaf-filtered range, so the range filtering done next does not
        // change the caller's member info.
        AlgoCalcRequest request = new AlgoCalcRequest(srcRequest.getModelId(), srcRequest.getDatasetId(),
                srcRequest.getViewMap(), memberInfo, srcRequest.getRules(), srcRequest.getOptions());
        // 检查规则视图是否需要升级
        OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
        // 规则过滤范围成员
        OlapManager.getInstance().filterRulesRangeMember(request, modelCache);

        // 查询旧数据
        ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
        // Must run before shrekCalc so the strategy captures values from before the calculation
        // and can report what changed.
        returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo()));
        // The last argument turns on logging for the engine calculation.
        ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo(), request.getRules().get(0), true);
        shrekCalc(shrekCalcRequest);
        // With returnChangeData off, this comes from a strategy built with false, and may be
        // empty.
        bgCells = returnChangeDataStrategy.getChangeData();
        shrekCalc.close();
        return bgCells;
    }

    private void beforeDoService(String traceOpInfo) {
        // An existing save context is kept, along with whatever trace info was set with it. Only
        // the first entry sets the BizRule audit context and the rule-number trace info.
        if (OlapContext.getSaveDataContext() == null) {
            // 初始化上下文信息
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
            OlapTraceServiceHelper.setTraceOpInfo(traceOpInfo);
        }
    }

    /**
     * 过滤请求计算范围，只保留叶子成员；某维度没有叶子成员时返回null
     *
     * @return key  维度编码
     * <br/> value 叶子节点成员编码
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // For example, Entity {E1 leaf, E2 parent} and Account {A1 parent} give null, because
        // Account has no leaf. Entity {E1, E2} with Account {A2 leaf} gives {Entity: {E1},
        // Account: {A2}}.
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        Map<String, Long> viewMap = request.getViewMap();
        // The request's view map takes priority. The first rule's view map is used only when the
        // request has none or it is empty.
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = request.getRules().get(0).getViewMap();
        }

        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                // The member is looked up in the view chosen for its dimension, and its leaf
                // status is judged in that view.
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            } else {
                // A single dimension with no leaves ends the scan. Later dimensions are not
                // checked.
                return null;
            }
        }
        return leafScope;
    }

    private CheckResult checkRuleSimple(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // Two or more rules always go to the algorithmic path. doService always passes exactly
        // one, so the check below decides.
        if (request.getRules().size() != 1) {
            return CheckResult.AlgoCalc;
        }
        RuleDto ruleDto = request.getRules().get(0);
        return CheckRuleSimpleUtils.check(modelCache, ruleDto);
    }


    private void shrekCalc(ShrekCalcRequest request) {
        RuleDto ruleDto = request.getRule();
        // 解析公式
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Keyed by member key. Collectors.toMap throws if two right items share a key.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
        // 计算环境初始化
        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
        env.setModelCache(modelCache);
        // The left side becomes the target MDX, and the right side is rendered with the same
        // environment, for the one rule pair sent to the engine.
        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
        String rightMdx = binaryExpr.getRight().toShrekString(env);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));
        // 计算范围取请求范围与规则左侧成员的交集
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Only dimensions in the request range are sent. A dimension named only on the rule's left
        // side adds no limit here.
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if (leftSet == null) {
                calcInfos.put(entry.getKey(), entry.getValue());
            } else {
                HashSet<String> calcMembers = new HashSet<>(leftSet);
                // For example, request Entity {E1, E2} with left Entity {E2, E3} gives {E2}.
                calcMembers.retainAll(entry.getValue());
                if (calcMembers.isEmpty()) {
                    // When a dimension has no overlap, this returns quietly and no engine call is
                    // made.
                    return;
                }
                calcInfos.put(entry.getKey(), calcMembers);
            }
        }
        try {
            BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber, dimension.getNumber(), calcInfos, rules, request.isAddLog());
        } catch (Exception e) {
            log.error(e);
            // The engine failure is turned into a localized business error that names the rule and
            // the cause message.
            throw new KDBizException(ResManager.loadResFormat("规则[%1]执行失败[%2],请联系管理员处理。", "CalcBizTemplate_1", "epm-eb-olap",
                    ruleDto.getNumber(), e.getMessage()));
        }
    }

    /**
     * 调用olap计算接口
     *
     * @param request
     */
    private List<BGCell> algoCalc(AlgoCalcRequest request) {
        return OlapManager.getInstance().singleCalc(request);
    }

    private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {
        // 这里copyMap后面防止规则期间和计算期间求区间而导致请求的值直接变化
        Map<String, Set<String>> copyMap = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        request.getMemberInfo().forEach((k, v) -> copyMap.put(k, new HashSet<>(v)));
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), copyMap);
        // Only the first rule is read. By this point the request holds the single split rule being
        // processed.
        Set<String> ruleBpMembers = request.getRules().get(0).getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (CollectionUtils.isNotEmpty(ruleBpMembers)) {
            Set<String> calcBpMembers = req.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // When the rule names its own periods, the request range must also carry a
            // budget-period set, because Guava's intersection does not accept null.
            Sets.SetView<String> intersection = Sets.intersection(ruleBpMembers, calcBpMembers);
            if (CollectionUtils.isNotEmpty(intersection)) {
                // Narrows the old-value query to periods the rule actually writes. If there is no
                // overlap, the full requested period range is queried.
                req.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(intersection));
            }
        }

        // 查询原始值
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(request.getDatasetId());
        RuleDto ruleDto = request.getRules().get(0);
        // 只处理非叶子的场景，如果没有原值则直接放行
        if (ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF && oldCells.size() > 0) {
            oldCells.removeIf(e -> {
                // 所有成员均为叶子时移除，存在非叶子成员时保留
                Map<String, String> memberMap = e.getMemberMap();
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    Member member = modelCache.getMemberByAnyView(busModelByDataSet, entry.getKey(), entry.getValue());
                    if (member != null && !member.isLeaf()) {
                        return false;
                    }
                }
                return true;
            });
        }


        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        // Builds the cells to save from the stored and calculated lists, using the dataset's
        // dimension list to match cells.
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        // Locked cells do not raise an error during this save. The flag stays set on the shared
        // write option for later saves.
        writeOption.setDataLockThrowErr(false);
        return OlapManager.getInstance().saveList(saveRequest, writeOption);
    }

    /**
     * 是否返回修改的数据
     *
     * @param returnChangeData 为true时，返回修改后的数据
     */
    public void setReturnChangeData(boolean returnChangeData) {
        // Changes two things. The algorithmic path returns the saved change list instead of all
        // calculated cells, and the engine path's strategy is created with this flag.
        calcOption.setReturnChangeData(returnChangeData);
    }

    /**
     * Replaces the default option object. compareSave later switches off dataLockThrowErr on the
     * object passed in.
     */
    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }

}
