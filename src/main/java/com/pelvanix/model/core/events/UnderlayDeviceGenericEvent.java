/*
 * Holds the data of an underlay device event: a device reference, a message text and a long
 * timestamp, each set and read through plain accessors. It can be built empty, or with an object
 * type that it hands to the inherited setEntityType.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: underlay device generic event.
 */
public class UnderlayDeviceGenericEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.UnderlayDeviceGenericEvent";
    private long opendeviceTimeStamp;
    private String messageDescription;
    private Reference device;

    public UnderlayDeviceGenericEvent() {
    }

    /** An event of the given kind (the object type it is stored as). */
    public UnderlayDeviceGenericEvent(com.pelvanix.model.protobufs.ObjectType eventObjectType) {
        // Only this constructor sets the entity type; the no-argument constructor skips this call.
        setEntityType(eventObjectType);
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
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
