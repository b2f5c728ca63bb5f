/*
 * Holds what is reported of one agent (version, configuration status, description, status and
 * type) as a bean whose getters and setters read and write the fields directly, with no checks or
 * conversion.
 */
package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.AgentConfigStatus;

/**
 * A agent info, as part of the model.
 */
public class AgentInfo {
    /**
     * Each field starts null and stays so until its setter is called; each getter returns whatever
     * was last set, null included.
     */
    private String version;
    private AgentConfigStatus configStatus;
    private String description;
    private String status;
    private String type;

    public AgentConfigStatus getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(AgentConfigStatus configStatus) {
        this.configStatus = configStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
