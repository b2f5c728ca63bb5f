package com.pelvanix.model.core.sdwan;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.Reference;

/**
 * Entity: SD wan admin domain, the address domain of an SD-WAN edge, segment or profile.
 */
public class SDWanAdminDomain extends FlowContext<EipBasedFlowLookupTable> {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.sdwan.SDWanAdminDomain.config";
    private int segmentId;
    private int edgeId;
    /** The SD-WAN edge whose segment this domain is. */
    private Reference sdwanEdge;

    public int getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(int edgeId) {
        this.edgeId = edgeId;
    }

    public Reference getSdwanEdge() {
        return sdwanEdge;
    }

    public void setSdwanEdge(Reference sdwanEdge) {
        this.sdwanEdge = sdwanEdge;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }
}
