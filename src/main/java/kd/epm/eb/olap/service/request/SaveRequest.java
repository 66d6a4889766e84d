/*
 * Save request holding the cells to write; its scope is null, since saveList reads only the ids
 * and cells.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

public class SaveRequest extends QueryRequest {

    private final List<BGCell> cells;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        super(modelId, datasetId, null);
        this.cells = cells;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}
