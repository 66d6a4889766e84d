/*
 * Loads a model's metadata from a classpath JSON file and answers IModelCacheHelper lookups by
 * linear scans over the loaded lists. A dataset's dimension numbers are resolved through
 * getDimension(String). Every member lookup goes through members(), which gathers the default
 * tree's entries and each view's entries that carry a number. getMemberOffset starts from
 * getMember and moves within the default-tree list from Dimension.getAllMembers, so its order is
 * file order.
 */
package kd.epm.eb.common.cache.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * The model's own id, number and name, returned by getModelobj; BgmdShrekDao takes the number
     * as the database name.
     */
    private BaseCache model;

    private Map<Long, Long> busModelByDataSet;

    /**
     * Dataset id to the numbers of its dimensions. Each number is resolved by
     * getDimension(String), so a number with no dimension gives a null entry in the list.
     */
    private Map<Long, List<String>> dimensionsByDataSet;

    private List<Dimension> dimensions;

    /**
     * A missing resource throws a KDBizException naming the model id. A read failure throws one
     * that carries the IOException message.
     */
    public static ModelCacheHelper load(Long modelId) {
        URL url = ModelCacheHelper.class.getResource("/model/" + modelId + ".json");
        if (url == null) {
            throw new KDBizException(ResManager.loadResFormat("体系[%1]不存在。", "ModelCacheHelper_0", "epm-eb-common", modelId));
        }
        try {
            return JsonUtils.readValue(Resources.toString(url, StandardCharsets.UTF_8), new TypeReference<ModelCacheHelper>() {
            });
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public Dimension getDimension(String number) {
        // When two dimensions share a number, the first in file order wins.
        return dimensions.stream().filter(d -> d.getNumber().equals(number)).findFirst().orElse(null);
    }

    @Override
    public Dimension getDimension(Long id) {
        return dimensions.stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        return dimensionsByDataSet.get(datasetId).stream().map(this::getDimension).collect(Collectors.toList());
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        return busModelByDataSet.get(datasetId);
    }

    // the members with the number, of the default tree and of every view
    private Stream<Member> members(String dimNumber, String number) {
        Dimension dimension = getDimension(dimNumber);
        // An unknown dimension gives an empty stream, so every member lookup that uses it returns
        // null.
        return dimension == null ? Stream.empty() : dimension.members.stream().filter(m -> m.getNumber().equals(number));
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        // The filter keeps the default tree's members and the given view's members. A null viewId
        // matches no view member, because equals(null) is false. The max comparator ranks true
        // above false, so a view member is preferred: with X in the default tree and in view 7,
        // asking for view 7 returns view 7's X.
        return members(dimNumber, number).filter(m -> m.getViewId() == null || m.getViewId().equals(viewId))
                .max(Comparator.comparing(m -> m.getViewId() != null)).orElse(null);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String number) {
        // Returns the first entry with the number in file order, whether from the default tree or
        // a view. busModelId plays no part.
        return members(dimNumber, number).findFirst().orElse(null);
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        // The starting member is always taken from the default tree.
        Member from = getMember(dimNumber, null, number);
        if (from == null) {
            return null;
        }
        // The dimension exists here because the start member was found in it. The list keeps file
        // order and holds only members whose leaf flag matches the start member's.
        List<Member> sameLeaf = getDimension(dimNumber).getAllMembers().stream()
                .filter(m -> m.isLeaf() == from.isLeaf()).collect(Collectors.toList());
        // indexOf finds the start member itself, since it came from the same list of objects.
        // Example: with leaves P1, P2, P3 and start P2, an offset of -1 gives index 0 (P1), and an
        // offset of +2 gives index 3, which returns null.
        int index = sameLeaf.indexOf(from) + offset;
        return index >= 0 && index < sameLeaf.size() ? sameLeaf.get(index) : null;
    }

    @Override
    public BaseCache getModelobj() {
        return model;
    }
}
