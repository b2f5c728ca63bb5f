/*
 * Event tying one device reference and one interface reference to a single Vlan. The three fields
 * start null and are set independently through their setters.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: HSRPSTP colocation event.
 */
public class HSRPSTPColocationEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HSRPSTPColocationEvent";

    /**
     * Unlike HSRPConfigurationEvent, which holds lists, this event holds a single device reference
     * and a single interface reference.
     */
    private Reference deviceReference;
    private Reference interfaceReference;
    private Vlan vlan;

    public Reference getDeviceReference() {
        return deviceReference;
    }

    public void setDeviceReference(Reference deviceReference) {
        this.deviceReference = deviceReference;
    }

    public Reference getInterfaceReference() {
        return interfaceReference;
    }

    public void setInterfaceReference(Reference interfaceReference) {
        this.interfaceReference = interfaceReference;
    }

    public Vlan getVlan() {
        return vlan;
    }

    public void setVlan(Vlan vlan) {
        this.vlan = vlan;
    }
}
