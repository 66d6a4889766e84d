/*
 * Takes a snapshot of a scope before a write and afterwards rereads the same scope and diffs the
 * two, doing both reads only when change data was asked for. queryBefore must run before
 * getChangeData, which reuses the stored request and snapshot.
 */
package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;

    private QueryRequest queryRequest;

    private List<BGCell> beforeCells;

    public ReturnChangeDataStrategy(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public void queryBefore(QueryRequest request) {
        if (returnChangeData) {
            queryRequest = request;
            // Both fields are set only when enabled, and getChangeData depends on them.
            beforeCells = OlapManager.getInstance().queryList(request);
        }
    }

    // the cells changed since queryBefore; none when off
    public List<BGCell> getChangeData() {
        if (!returnChangeData) {
            return new ArrayList<>(16);
        }
        List<BGCell> afterCells = OlapManager.getInstance().queryList(queryRequest);
        // Cells are matched by the dimension list of the request's dataset; a cell removed between
        // the two reads is not reported.
        return AlgoCalcUtils.getChangeCell(beforeCells, afterCells,
                ModelCacheContext.getOrCreate(queryRequest.getModelId()).getDimensionList(queryRequest.getDatasetId()));
    }
}
