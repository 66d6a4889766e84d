/*
 * A process-wide registry of model caches keyed by model id, filled on first use.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

public class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>();

    // loaded once from the classpath file model/<modelId>.json
    public static IModelCacheHelper getOrCreate(Long modelId) {
        // ConcurrentHashMap.computeIfAbsent loads each id at most once. A load that throws stores
        // nothing, so a later call tries again.
        return CACHES.computeIfAbsent(modelId, ModelCacheHelper::load);
    }
}
