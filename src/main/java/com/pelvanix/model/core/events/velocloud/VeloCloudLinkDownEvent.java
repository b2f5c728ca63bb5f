/*
 * Problem event naming an edge, a link and the link's state text. The three fields are set
 * separately, and nothing checks that the link belongs to the edge.
 */
package com.pelvanix.model.core.events.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: velo cloud link down event.
 */
public class VeloCloudLinkDownEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VeloCloudLinkDownEvent";
    /**
     * Raw state string, stored as given.
     */
    private String linkState;

    private Reference edge;
    private Reference link;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Reference getLink() {
        return link;
    }

    public void setLink(Reference link) {
        this.link = link;
    }

    public String getLinkState() {
        return linkState;
    }

    public void setLinkState(String linkState) {
        this.linkState = linkState;
    }
}
