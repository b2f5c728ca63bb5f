/*
 * Extends BaseProblem rather than BaseEvent, adding one health status string that is stored as
 * given.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: host not healthy status event.
 */
public class HostNotHealthyStatusEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostNotHealthyStatusEvent";
    /**
     * Null until setHealthStatus is called.
     */
    private String healthStatus;

    public String getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }
}
