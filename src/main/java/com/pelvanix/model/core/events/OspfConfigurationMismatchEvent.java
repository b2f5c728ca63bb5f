/*
 * Event that is built either empty or with its router, edge and area id at once; the setters can
 * change any of the three afterwards.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: ospf configuration mismatch event: an OSPF area of a distributed logical router that its
 * associated edge does not hold.
 */
public class OspfConfigurationMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.OspfConfigurationMismatchEvent";

    private Reference logicalRouter;
    private Reference edge;
    /**
     * A boxed Integer rather than an int, so an area id can be absent as null; passing null to the
     * three-argument constructor keeps it null rather than 0.
     */
    private Integer missingAreaId;

    /**
     * Leaves all three fields null, for code that fills them through the setters.
     */
    public OspfConfigurationMismatchEvent() {
    }

    public OspfConfigurationMismatchEvent(Reference logicalRouter, Reference edge, Integer missingAreaId) {
        this.logicalRouter = logicalRouter;
        this.edge = edge;
        this.missingAreaId = missingAreaId;
    }

    public Reference getLogicalRouter() {
        return logicalRouter;
    }

    public void setLogicalRouter(Reference logicalRouter) {
        this.logicalRouter = logicalRouter;
    }

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Integer getMissingAreaId() {
        return missingAreaId;
    }

    public void setMissingAreaId(Integer missingAreaId) {
        this.missingAreaId = missingAreaId;
    }
}
