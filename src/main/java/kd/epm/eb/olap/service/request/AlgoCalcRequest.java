/*
 * A calc request: the query scope plus view ids per dimension, the rules to run and the calc
 * options. Only the rules can be replaced after construction.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class AlgoCalcRequest extends QueryRequest {

    private Map<String, Long> viewMap;

    private List<RuleDto> rules;

    /**
     * A fresh option backs the no-argument constructor; the full constructor replaces it with
     * whatever it is given, null included.
     */
    private OlapCalcOption options = new OlapCalcOption();

    protected AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo,
                           List<RuleDto> rules, OlapCalcOption options) {
        super(modelId, datasetId, memberInfo);
        this.viewMap = viewMap;
        this.rules = rules;
        this.options = options;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public OlapCalcOption getOptions() {
        return options;
    }

    @Override
    public String toString() {
        // Prints the number of rules rather than their content.
        return "modelId=" + getModelId() + ",datasetId=" + getDatasetId() + ",memberInfo=" + getMemberInfo() + ",rules=" + rules.size();
    }
}
