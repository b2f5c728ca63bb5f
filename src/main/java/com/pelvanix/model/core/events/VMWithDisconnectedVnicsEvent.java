/*
 * Records a VM reference together with an int count of its disconnected vnics, both kept in plain
 * fields with getters and setters.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VM with disconnected vnics event.
 */
public class VMWithDisconnectedVnicsEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMWithDisconnectedVnicsEvent";

    /**
     * Starts at 0, and the setter takes any int, including negatives, without checking it.
     */
    private int numDisconnectedVnics;
    private Reference vm;

    public int getNumDisconnectedVnics() {
        return numDisconnectedVnics;
    }

    public void setNumDisconnectedVnics(int numDisconnectedVnics) {
        this.numDisconnectedVnics = numDisconnectedVnics;
    }

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
