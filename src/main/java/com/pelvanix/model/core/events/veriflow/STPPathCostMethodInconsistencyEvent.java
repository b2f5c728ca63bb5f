/*
 * Splits devices into two reference lists in a BaseEvent subtype, one for long path cost and one
 * for short. Nothing stops a device from appearing in both lists or in neither.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: STP path cost method inconsistency event.
 */
public class STPPathCostMethodInconsistencyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.STPPathCostMethodInconsistencyEvent";

    /**
     * An empty mutable list by default. The getter returns the live list rather than a copy, so
     * callers can add to it directly.
     */
    private List<Reference> devicesWithLongPathCost = new ArrayList<>();
    private List<Reference> devicesWithShortPathCost = new ArrayList<>();

    public List<Reference> getDevicesWithLongPathCost() {
        return devicesWithLongPathCost;
    }

    public void setDevicesWithLongPathCost(List<Reference> devicesWithLongPathCost) {
        this.devicesWithLongPathCost = devicesWithLongPathCost;
    }

    public List<Reference> getDevicesWithShortPathCost() {
        return devicesWithShortPathCost;
    }

    public void setDevicesWithShortPathCost(List<Reference> devicesWithShortPathCost) {
        this.devicesWithShortPathCost = devicesWithShortPathCost;
    }
}
