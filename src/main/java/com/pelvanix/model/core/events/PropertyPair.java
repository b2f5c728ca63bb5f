package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Two entities that go together in a group of an event, e.g. a host and one of its VTEPs.
 */
public class PropertyPair {
    private Reference first;
    private Reference second;

    public PropertyPair() {
    }

    public PropertyPair(Reference first, Reference second) {
        this.first = first;
        this.second = second;
    }

    public Reference getFirst() {
        return first;
    }

    public void setFirst(Reference first) {
        this.first = first;
    }

    public Reference getSecond() {
        return second;
    }

    public void setSecond(Reference second) {
        this.second = second;
    }
}
