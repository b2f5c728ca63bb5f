/*
 * Holds a source segment and a destination segment, each a list of references, together with a
 * direction string and the raw event text, in a BaseEvent subtype.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: reachability event.
 */
public class ReachabilityEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ReachabilityEvent";

    /**
     * Starts as an empty mutable list. The getter hands out this same list, so adding to its
     * result changes the event. setDestSegment replaces the list wholesale, null included.
     */
    private List<Reference> destSegment = new ArrayList<>();
    private String direction;
    /**
     * Kept verbatim. Nothing here parses it.
     */
    private String rawEventString;
    private List<Reference> sourceSegment = new ArrayList<>();

    public List<Reference> getDestSegment() {
        return destSegment;
    }

    public void setDestSegment(List<Reference> destSegment) {
        this.destSegment = destSegment;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getRawEventString() {
        return rawEventString;
    }

    public void setRawEventString(String rawEventString) {
        this.rawEventString = rawEventString;
    }

    public List<Reference> getSourceSegment() {
        return sourceSegment;
    }

    public void setSourceSegment(List<Reference> sourceSegment) {
        this.sourceSegment = sourceSegment;
    }
}
