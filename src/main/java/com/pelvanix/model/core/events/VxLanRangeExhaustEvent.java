package com.pelvanix.model.core.events;

/**
 * Event: vx lan range exhaust event.
 */
public class VxLanRangeExhaustEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VxLanRangeExhaustEvent";

    private long usedCount;

    public long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(long usedCount) {
        this.usedCount = usedCount;
    }
}
