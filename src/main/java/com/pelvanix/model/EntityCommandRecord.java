package com.pelvanix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The outputs of the commands run on one entity (by its id, e.g. a host's managed object id), and
 * whether the entity could be reached and the commands fetched.
 */
public class EntityCommandRecord {

    private String entityId;
    private boolean entityConnected;
    private boolean commandFetched;
    private List<CommandOutput> outputs = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isEntityConnected() {
        return entityConnected;
    }

    public void setEntityConnected(boolean entityConnected) {
        this.entityConnected = entityConnected;
    }

    public boolean isCommandFetched() {
        return commandFetched;
    }

    public void setCommandFetched(boolean commandFetched) {
        this.commandFetched = commandFetched;
    }

    public List<CommandOutput> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<CommandOutput> outputs) {
        this.outputs = outputs;
    }
}
