package com.pelvanix.model.core.sdwan;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: SD wan admin domain.
 */
public class SDWanAdminDomain extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.sdwan.SDWanAdminDomain.config";
    private int segmentId;

    private Set<Reference> childDomains = new LinkedHashSet<>();
    private int edgeId;
    private EipBasedFlowLookupTable flowLookupTable;
    private Reference parentDomain;
    private Reference sdwanEdge;
    private FlowContext.Type type;
    private Character uniqueIdentity;
    private Reference vrf;

    public Set<Reference> getChildDomains() {
        return childDomains;
    }

    public void setChildDomains(Set<Reference> childDomains) {
        this.childDomains = childDomains;
    }

    public int getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(int edgeId) {
        this.edgeId = edgeId;
    }

    public EipBasedFlowLookupTable getFlowLookupTable() {
        return flowLookupTable;
    }

    public void setFlowLookupTable(EipBasedFlowLookupTable flowLookupTable) {
        this.flowLookupTable = flowLookupTable;
    }

    public Reference getParentDomain() {
        return parentDomain;
    }

    public void setParentDomain(Reference parentDomain) {
        this.parentDomain = parentDomain;
    }

    public Reference getSdwanEdge() {
        return sdwanEdge;
    }

    public void setSdwanEdge(Reference sdwanEdge) {
        this.sdwanEdge = sdwanEdge;
    }

    public FlowContext.Type getType() {
        return type;
    }

    public void setType(FlowContext.Type type) {
        this.type = type;
    }

    public Character getUniqueIdentity() {
        return uniqueIdentity;
    }

    public void setUniqueIdentity(Character uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }
}
