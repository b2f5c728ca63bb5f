/*
 * Event holding an ordered list of manager-segment associations, which callers either replace as a
 * whole or extend one at a time.
 */
package com.pelvanix.model.core.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Event: segment mismatch event.
 */
public class SegmentMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SegmentMismatchEvent";

    private List<ManagerSegmentAssociation> segmentAssociations = new ArrayList<>();

    public List<ManagerSegmentAssociation> getSegmentAssociations() {
        return segmentAssociations;
    }

    public void setSegmentAssociations(List<ManagerSegmentAssociation> segmentAssociations) {
        this.segmentAssociations = segmentAssociations;
    }

    /**
     * Appends through the getter, so it adds to whatever list was last set; after
     * setSegmentAssociations(null) it throws NullPointerException.
     */
    public void addSegmentAssociation(ManagerSegmentAssociation value) {
        getSegmentAssociations().add(value);
    }
}
