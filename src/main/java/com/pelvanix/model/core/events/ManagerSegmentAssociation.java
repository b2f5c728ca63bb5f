/*
 * Plain holder that pairs one manager reference with a SegmentRange. Both fields start null and
 * are set separately, with no check that the range belongs to that manager.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.nsx.core.SegmentRange;

/**
 * A manager segment association, as part of the model.
 */
public class ManagerSegmentAssociation {
    private Reference manager;
    private SegmentRange range;

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }

    public SegmentRange getRange() {
        return range;
    }

    public void setRange(SegmentRange range) {
        this.range = range;
    }
}
