/*
 * State that one evaluation of a parsed rule reads. toLeftShrekString uses the main dimension and
 * left members. Both toShrekString and evaluate use the right items by member key. evaluate also
 * uses the model cache for period shifts, the target cell and the map of known cell values. Every
 * field starts null, so a caller must set each one the expression uses.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class Environment {

    private RuleDto ruleDto;

    private Long bizModelId;

    private String mainDimNumber;

    /**
     * Must contain the main dimension's entry for toLeftShrekString.
     */
    private Map<String, Set<String>> leftMembers;

    /**
     * Must hold every memberKey that a MdxMemberExpr in the tree carries.
     */
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap;

    /**
     * Used by MdxMemberExpr only when an item has a non-zero period offset.
     */
    private IModelCacheHelper modelCache;

    // the algo calc's cell and the cells it reads
    private Map<String, String> target;

    /**
     * Keys are complete member maps, so a lookup matches only when every dimension agrees. A map
     * with one dimension more or less finds nothing and gives null.
     */
    private Map<Map<String, String>, BigDecimal> values;

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Map<String, String> getTarget() {
        return target;
    }

    public void setTarget(Map<String, String> target) {
        this.target = target;
    }

    public Map<Map<String, String>, BigDecimal> getValues() {
        return values;
    }

    public void setValues(Map<Map<String, String>, BigDecimal> values) {
        this.values = values;
    }
}
