package com.pelvanix.model.core;

/**
 * Values of agent config status.
 */
public enum AgentConfigStatus {
    OK,
    GuestToolsCurrent,
    GuestToolsSupportedNew,
    GuestToolsSupportedOld;

    public String getAgentConfigStatus() {
        return name();
    }
}
