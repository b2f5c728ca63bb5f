/*
 * Lists device references alongside one reason string in a BaseEvent subtype. Both are stored and
 * returned as given.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: stig passwd event.
 */
public class StigPasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigPasswdEvent";

    /**
     * A mutable list, empty by default and returned without copying, so its contents can be
     * extended through the getter.
     */
    private List<Reference> devicesPasswordRef = new ArrayList<>();
    /**
     * A single string for the whole event, not one per device.
     */
    private String reason;

    public List<Reference> getDevicesPasswordRef() {
        return devicesPasswordRef;
    }

    public void setDevicesPasswordRef(List<Reference> devicesPasswordRef) {
        this.devicesPasswordRef = devicesPasswordRef;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
