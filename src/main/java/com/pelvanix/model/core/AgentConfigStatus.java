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

    /**
     * @return the status of the given name (any case), or null for a status not known
     */
    public static AgentConfigStatus getInstance(String name) {
        for (AgentConfigStatus value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
