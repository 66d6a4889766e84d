/*
 * Lookups into one model's cached metadata: dimensions by number or id, a dataset's dimensions and
 * business model, members by view, and a member's neighbour in a given direction.
 */
package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

public interface IModelCacheHelper {

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    List<Dimension> getDimensionList(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /**
     * When the default tree and the given view both hold the number, the implementation returns
     * the view's member.
     */
    Member getMember(String dimNumber, Long viewId, String number);

    Member getMemberByAnyView(Long busModelId, String dimNumber, String number);

    // among the default tree's members of the same leaf-ness; null past either end
    Member getMemberOffset(String dimNumber, String number, int offset);

    BaseCache getModelobj();
}
