/*
 * Event recording an edge-down finding: an area id, a set of neighbour names, two edge counts and
 * one reference. Callers fill it field by field through the setters. The constructor that takes an
 * ObjectType also sets the entity type at creation.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX ecmp edge down event.
 */
public class NSXEcmpEdgeDownEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXEcmpEdgeDownEvent";

    /**
     * Unlike the ObjectType constructor, this one does not call setEntityType.
     */
    public NSXEcmpEdgeDownEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public NSXEcmpEdgeDownEvent(ObjectType eventObjectType) {
        setEntityType(eventObjectType);
    }

    private String areaId;
    /**
     * Keeps insertion order and drops repeated names. The getter returns this live set, so adding
     * to it changes the event directly.
     */
    private Set<String> bgpNeighours = new LinkedHashSet<>();
    /**
     * Both counts default to 0, and nothing here keeps the down count at or below the enabled
     * count.
     */
    private int downEdgeCount;
    private int ecmpEnabledEdgeCount;
    private Reference l2Ref;

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public Set<String> getBgpNeighours() {
        return bgpNeighours;
    }

    public void setBgpNeighours(Set<String> bgpNeighours) {
        this.bgpNeighours = bgpNeighours;
    }

    public int getDownEdgeCount() {
        return downEdgeCount;
    }

    public void setDownEdgeCount(int downEdgeCount) {
        this.downEdgeCount = downEdgeCount;
    }

    public int getEcmpEnabledEdgeCount() {
        return ecmpEnabledEdgeCount;
    }

    public void setEcmpEnabledEdgeCount(int ecmpEnabledEdgeCount) {
        this.ecmpEnabledEdgeCount = ecmpEnabledEdgeCount;
    }

    public Reference getL2Ref() {
        return l2Ref;
    }

    public void setL2Ref(Reference l2Ref) {
        this.l2Ref = l2Ref;
    }
}
