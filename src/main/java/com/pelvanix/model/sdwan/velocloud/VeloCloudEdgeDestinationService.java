package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class VeloCloudEdgeDestinationService extends BaseDataEntity {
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
