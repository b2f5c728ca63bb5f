/*
 * Describes a VM move between hosts as three references: the VM, the host it left and the host it
 * is on now.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: v motion event.
 */
public class VMotionEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMotionEvent";

    /**
     * The current and previous host are separate fields, and nothing here checks that they differ.
     */
    private Reference currHost;
    private Reference prevHost;
    private Reference vm;

    public Reference getCurrHost() {
        return currHost;
    }

    public void setCurrHost(Reference currHost) {
        this.currHost = currHost;
    }

    public Reference getPrevHost() {
        return prevHost;
    }

    public void setPrevHost(Reference prevHost) {
        this.prevHost = prevHost;
    }

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
