/*
 * Event describing a configuration error for a protocol group: a title, a group id string, lists
 * of device and interface references, and an entity count. Each is set independently.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: HSRP configuration event.
 */
public class HSRPConfigurationEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HSRPConfigurationEvent";

    /**
     * The device and interface lists start empty, keep order and allow repeats; nothing pairs the
     * n-th device with the n-th interface.
     */
    private List<Reference> deviceReference = new ArrayList<>();
    /**
     * Set by the caller and never derived from the lists, so adding references later leaves it
     * unchanged.
     */
    private int entityCount;
    private String hsrpConfigurationErrorTitle;
    private List<Reference> interfaceReference = new ArrayList<>();
    /**
     * Kept as a string, so a group id is stored exactly as the text given.
     */
    private String protoGroupId;

    public List<Reference> getDeviceReference() {
        return deviceReference;
    }

    public void setDeviceReference(List<Reference> deviceReference) {
        this.deviceReference = deviceReference;
    }

    public int getEntityCount() {
        return entityCount;
    }

    public void setEntityCount(int entityCount) {
        this.entityCount = entityCount;
    }

    public String getHsrpConfigurationErrorTitle() {
        return hsrpConfigurationErrorTitle;
    }

    public void setHsrpConfigurationErrorTitle(String hsrpConfigurationErrorTitle) {
        this.hsrpConfigurationErrorTitle = hsrpConfigurationErrorTitle;
    }

    public List<Reference> getInterfaceReference() {
        return interfaceReference;
    }

    public void setInterfaceReference(List<Reference> interfaceReference) {
        this.interfaceReference = interfaceReference;
    }

    public String getProtoGroupId() {
        return protoGroupId;
    }

    public void setProtoGroupId(String protoGroupId) {
        this.protoGroupId = protoGroupId;
    }
}
