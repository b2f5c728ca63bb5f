/*
 * Event carrying one IpV6Address value, which is null until setIpV6Address is called.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.IpV6Address;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX ip V6 enabled event.
 */
public class NSXIpV6EnabledEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXIpV6EnabledEvent";
    private IpV6Address ipV6Address;

    /**
     * Returns the stored object itself, so changes made through it show up in this event.
     */
    public IpV6Address getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(IpV6Address ipV6Address) {
        this.ipV6Address = ipV6Address;
    }
}
