package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.IpV4Address;

/**
 * Event: duplicate IP address event.
 */
public class DuplicateIPAddressEvent extends UnderlayDuplicatePropertyBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateIPAddressEvent";

    private IpV4Address ipAddress;

    public IpV4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpV4Address ipAddress) {
        this.ipAddress = ipAddress;
    }
}
