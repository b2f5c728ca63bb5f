package com.pelvanix.model.core.events;

/**
 * Event: LB service node ip not found event.
 */
public class LBServiceNodeIpNotFoundEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBServiceNodeIpNotFoundEvent";

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
