/*
 * Problem event pairing two references, currentL2Ref and externalL2Ref. Both start null and are
 * set independently.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: NSXT double vlan tagging event.
 */
public class NSXTDoubleVlanTaggingEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTDoubleVlanTaggingEvent";

    /**
     * Nothing ties the two references together. Either may be set without the other, so readers
     * must handle null on both.
     */
    private Reference currentL2Ref;
    private Reference externalL2Ref;

    public Reference getCurrentL2Ref() {
        return currentL2Ref;
    }

    public void setCurrentL2Ref(Reference currentL2Ref) {
        this.currentL2Ref = currentL2Ref;
    }

    public Reference getExternalL2Ref() {
        return externalL2Ref;
    }

    public void setExternalL2Ref(Reference externalL2Ref) {
        this.externalL2Ref = externalL2Ref;
    }
}
