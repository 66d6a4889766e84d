/*
 * Carries a model id, a dataset id that selects the cube, and a scope mapping dimension numbers to
 * member numbers; subclasses add what saves and calcs need.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

public class QueryRequest {

    private Long modelId;

    private Long datasetId;

    private Map<String, Set<String>> memberInfo;

    protected QueryRequest() {
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }
}
