package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VM with muliple vnics on different vxlans event.
 */
public class VMWithMulipleVnicsOnDifferentVxlansEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMWithMulipleVnicsOnDifferentVxlansEvent";

    private Reference vm;

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
