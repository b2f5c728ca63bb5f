// Stand-in for com.velocloud.client.model.Link, a model class of the SD-WAN orchestrator client,
// which no registry serves: only the link states the project compares against.
package com.velocloud.client.model;

public class Link {

    /** The state of a link as the orchestrator reports it. */
    public enum StateEnum {
        STABLE
    }
}
