package com.pelvanix.programs.layer3.cloud;

import com.google.common.collect.Maps;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Map;

/**
 * Single-instance enum holding one shared helper per entity type.
 */
public enum Layer3GraphHelperFactory {

    INSTANCE;

    private final Map<String, ILayer3GraphHelper> graphHelperCache = Maps.newConcurrentMap();

    /**
     * For the given ObjectType, convert it to Layer3GraphEntityType and create
     * the ILayer3GraphHelper for it. If the ObjectType is already available
     * in graphHelperCache then that graphHelper will be returned for
     * ObjectType.
     *
     * @param ot ObjectType
     * @return ILayer3GraphHelper for ObjectType
     */
    public ILayer3GraphHelper getGraphHelper(ObjectType ot) {
        // Throws IllegalArgumentException when the ObjectType has no constant with the same name.
        Layer3GraphEntityType layer3GraphEntityType = Layer3GraphEntityType.valueOf(ot.name());
        // computeIfAbsent on the concurrent map creates each helper at most once, so helpers are
        // shared across callers.
        return graphHelperCache.computeIfAbsent(layer3GraphEntityType.name(),
                k -> layer3GraphEntityType.createGraphHelper());
    }
}
