/*
 * Problem event holding one neighbour address as a plain string. The string is stored without
 * validation, so any text or null is accepted.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: NSXTBGP neighbour state event.
 */
public class NSXTBGPNeighbourStateEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTBGPNeighbourStateEvent";

    private String neighbourIP;

    public String getNeighbourIP() {
        return neighbourIP;
    }

    public void setNeighbourIP(String neighbourIP) {
        this.neighbourIP = neighbourIP;
    }
}
