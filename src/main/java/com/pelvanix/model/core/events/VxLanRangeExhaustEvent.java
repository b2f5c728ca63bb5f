/*
 * Extends NSXManagerBaseEvent with a long used count and two sets of SegmentRange, split into
 * local and universal ranges. Nothing here relates the count to the ranges.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.vmware.nsx.core.SegmentRange;

import java.util.Set;

/**
 * Event: vx lan range exhaust event.
 */
public class VxLanRangeExhaustEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VxLanRangeExhaustEvent";

    private long usedCount;
    /**
     * Neither set is initialised here, so both getters return null until their setters run;
     * callers must check for null before iterating.
     */
    private Set<SegmentRange> localSR;
    private Set<SegmentRange> universalSR;

    public long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(long usedCount) {
        this.usedCount = usedCount;
    }

    public Set<SegmentRange> getLocalSR() {
        return localSR;
    }

    public void setLocalSR(Set<SegmentRange> localSR) {
        this.localSR = localSR;
    }

    public Set<SegmentRange> getUniversalSR() {
        return universalSR;
    }

    public void setUniversalSR(Set<SegmentRange> universalSR) {
        this.universalSR = universalSR;
    }
}
