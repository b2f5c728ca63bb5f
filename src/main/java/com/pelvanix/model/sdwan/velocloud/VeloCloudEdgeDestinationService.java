package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;

public class VeloCloudEdgeDestinationService {
    private Reference destinationService;
    private Reference edge;
    private String modelKey;
    private String name;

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

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
