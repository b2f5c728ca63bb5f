package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VM with muliple vnics on same L2 event.
 */
public class VMWithMulipleVnicsOnSameL2Event extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMWithMulipleVnicsOnSameL2Event";

    private Reference vm;

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
