package com.pelvanix.model.core;

/**
 * A agent config status, as part of the model.
 */
public class AgentConfigStatus {
    private String agentConfigStatus;


    public String getAgentConfigStatus() {
        return agentConfigStatus;
    }

    public void setAgentConfigStatus(String agentConfigStatus) {
        this.agentConfigStatus = agentConfigStatus;
    }
}
