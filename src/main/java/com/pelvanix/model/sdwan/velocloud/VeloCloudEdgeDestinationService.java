/*
 * Join record tying one edge to one destination service through two references, with a public
 * constant naming its entity type; both references stay null until their setters run, and nothing
 * checks that they point at matching objects.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudEdgeDestinationService extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudEdgeDestinationService.config";
    private Reference destinationService;
    private Reference edge;

    public Reference getDestinationService() {
        return destinationService;
    }

    public void setDestinationService(Reference destinationService) {
        this.destinationService = destinationService;
    }

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }
}
