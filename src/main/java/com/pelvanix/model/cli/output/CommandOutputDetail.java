package com.pelvanix.model.cli.output;

import java.util.ArrayList;
import java.util.List;

/**
 * A device CLI output object as the collector sends it (read from JSON).
 */
public class CommandOutputDetail {
    private Boolean entityConnected;
    private String entityId;
    private List<Output> outputList = new ArrayList<>();

    public Boolean getEntityConnected() {
        return entityConnected;
    }

    public void setEntityConnected(Boolean entityConnected) {
        this.entityConnected = entityConnected;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Output> getOutputList() {
        return outputList;
    }

    public void setOutputList(List<Output> outputList) {
        this.outputList = outputList;
    }
}
