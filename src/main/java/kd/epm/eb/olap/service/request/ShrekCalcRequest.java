/*
 * Query scope plus a single rule and an addLog flag, both fixed at construction, with no setters.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ShrekCalcRequest extends QueryRequest {

    private final RuleDto rule;

    private final boolean addLog;

    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule, boolean addLog) {
        super(modelId, datasetId, memberInfo);
        this.rule = rule;
        this.addLog = addLog;
    }

    public RuleDto getRule() {
        return rule;
    }

    public boolean isAddLog() {
        return addLog;
    }
}
