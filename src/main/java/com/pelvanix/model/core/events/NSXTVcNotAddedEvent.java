/*
 * Problem event on BaseProblem that holds a single string in cmHost, null until setCmHost is
 * called.
 */
package com.pelvanix.model.core.events;

/**
 * Event: NSXT vc not added event.
 */
public class NSXTVcNotAddedEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTVcNotAddedEvent";

    private String cmHost;

    public String getCmHost() {
        return cmHost;
    }

    public void setCmHost(String cmHost) {
        this.cmHost = cmHost;
    }
}
