/*
 * Event describing a device and one of its network interfaces, with a free-text message and a
 * numeric timestamp. The no-argument constructor leaves every field at its default. The other
 * constructor passes the given object type to setEventObjectType, inherited from BaseEvent, before
 * any field is set.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;

/**
 * Event: port operational down event.
 */
public class PortOperationalDownEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PortOperationalDownEvent";

    public PortOperationalDownEvent() {
    }

    /** An event of the given object type, for the kinds of event this class serves. */
    public PortOperationalDownEvent(ObjectType eventObjectType) {
        setEventObjectType(eventObjectType);
    }
    /**
     * Defaults to 0 when never set, and it is a field of its own, separate from any timestamp the
     * BaseEvent setters handle.
     */
    private long opendeviceTimeStamp;
    private String messageDescription;

    /**
     * Both references start null, and nothing checks that the interface belongs to the device.
     */
    private Reference device;
    private Reference networkInterface;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(Reference networkInterface) {
        this.networkInterface = networkInterface;
    }

    public String getMessageDescription() {
        return messageDescription;
    }

    public void setMessageDescription(String messageDescription) {
        this.messageDescription = messageDescription;
    }

    public long getOpendeviceTimeStamp() {
        return opendeviceTimeStamp;
    }

    public void setOpendeviceTimeStamp(long opendeviceTimeStamp) {
        this.opendeviceTimeStamp = opendeviceTimeStamp;
    }
}
