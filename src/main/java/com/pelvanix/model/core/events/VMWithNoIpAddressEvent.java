/*
 * Carries a single VM reference for a VM with no IP address; the reference stays null until setVm
 * is called.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VM with no ip address event.
 */
public class VMWithNoIpAddressEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMWithNoIpAddressEvent";

    private Reference vm;

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
