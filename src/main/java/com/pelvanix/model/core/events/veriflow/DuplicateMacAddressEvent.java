/*
 * Event that adds one MAC address string to UnderlayDuplicatePropertyBaseEvent. The value is
 * stored as given, with no format check and no normalisation of case or separators.
 */
package com.pelvanix.model.core.events.veriflow;

/**
 * Event: duplicate mac address event.
 */
public class DuplicateMacAddressEvent extends UnderlayDuplicatePropertyBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateMacAddressEvent";

    private String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
