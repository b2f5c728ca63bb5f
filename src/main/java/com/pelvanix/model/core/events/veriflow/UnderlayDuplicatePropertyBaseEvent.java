package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event: underlay duplicate property base event.
 */
public class UnderlayDuplicatePropertyBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.UnderlayDuplicatePropertyBaseEvent";

    private Map<Reference, Set<Reference>> deviceRefInterfaceRefs = new LinkedHashMap<>();

    /**
     * Adds a device with the interface of it that shows the duplicate value.
     */
    public void addDeviceRefInterfaceRef(Reference device, Reference deviceInterface) {
        deviceRefInterfaceRefs.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(deviceInterface);
        addRelatedEntity(device);
        addRelatedEntity(deviceInterface);
    }

    /**
     * @return each device with the interfaces of it that show the duplicate value
     */
    public Map<Reference, Set<Reference>> getDeviceRefInterfaceRefs() {
        return deviceRefInterfaceRefs;
    }
}
