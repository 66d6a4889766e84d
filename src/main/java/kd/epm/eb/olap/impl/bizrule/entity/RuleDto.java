/*
 * Mutable description of one rule: its number and formula text, the members its left side covers,
 * its right-side items with their member maps, and settings for period offsets, leaf filtering,
 * views and the main dimension. Collection fields start empty rather than null until a setter
 * replaces them. getNewLeafFeature converts the algo package's LeafFeature to the service
 * package's by constant name.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;

public class RuleDto {

    private String number;

    private String formulaString;

    /**
     * Dimension number to member numbers, the same shape as Environment's leftMembers.
     */
    private Map<String, Set<String>> leftMembers = new HashMap<>();

    private Map<String, Integer> offsetMap = new HashMap<>();

    // JSON of member key to offset
    private String periodOffset;

    /**
     * May stay null; getNewLeafFeature then returns null.
     */
    private LeafFeature leafFeature;

    private Map<String, Long> viewMap = new HashMap<>();

    /**
     * An id, so it can be resolved with IModelCacheHelper.getDimension(Long).
     */
    private Long mainDimensionId;

    /**
     * Each item has a memberKey. MdxMemberExpr uses that key to find the item in Environment's
     * map.
     */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>();

    /**
     * Written only through its setter; this class has no getter for it.
     */
    private Map<String, Set<String>> unionPageRightMembers = new HashMap<>();

    /**
     * Outer key to a dimension-to-members map.
     */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>();

    /**
     * Same shape as rightMembers.
     */
    private Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        // Matches by constant name, e.g. LEAF maps to the service LEAF. Enum.valueOf throws
        // IllegalArgumentException for a name the service enum lacks.
        return leafFeature == null ? null : kd.epm.eb.olap.service.LeafFeature.valueOf(leafFeature.name());
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }
}
