package com.pelvanix.model.core.events.veriflow;

/**
 * Event: duplicate IP address event.
 */
public class DuplicateIPAddressEvent extends UnderlayDuplicatePropertyBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateIPAddressEvent";

    /** The address the devices share, as the intent title gives it. */
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
