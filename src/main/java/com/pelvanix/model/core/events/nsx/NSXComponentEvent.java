/*
 * Event type that adds one NSXComponentData value to NSXManagerBaseEvent. The value stays null
 * until setNsxComponentData is called, and the getter returns the stored object itself rather than
 * a copy.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.vmware.nsx.core.NSXComponentData;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX component event.
 */
public class NSXComponentEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXComponentEvent";
    private NSXComponentData nsxComponentData;

    public NSXComponentData getNsxComponentData() {
        return nsxComponentData;
    }

    public void setNsxComponentData(NSXComponentData nsxComponentData) {
        this.nsxComponentData = nsxComponentData;
    }
}
