package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.IpAddress;

/**
 * Event: duplicate IP address event.
 */
public class DuplicateIPAddressEvent extends UnderlayDuplicatePropertyBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateIPAddressEvent";
    private IpAddress ipAddress;

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }
}
