/*
 * Event describing two sides of a link, each as a switch reference, a port reference and an MTU.
 * Fields ending in 1 describe one side and those ending in 2 the other.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: link mtu mismatch event.
 */
public class LinkMtuMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LinkMtuMismatchEvent";

    /**
     * Plain ints default to 0, so an unset MTU reads as 0. Nothing checks that the two differ:
     * 1500 and 9000, or 1500 and 1500, are both stored as given.
     */
    private int mtu1;
    private int mtu2;
    private Reference port1;
    private Reference port2;
    private Reference switch1;
    private Reference switch2;

    public int getMtu1() {
        return mtu1;
    }

    public void setMtu1(int mtu1) {
        this.mtu1 = mtu1;
    }

    public int getMtu2() {
        return mtu2;
    }

    public void setMtu2(int mtu2) {
        this.mtu2 = mtu2;
    }

    public Reference getPort1() {
        return port1;
    }

    public void setPort1(Reference port1) {
        this.port1 = port1;
    }

    public Reference getPort2() {
        return port2;
    }

    public void setPort2(Reference port2) {
        this.port2 = port2;
    }

    public Reference getSwitch1() {
        return switch1;
    }

    public void setSwitch1(Reference switch1) {
        this.switch1 = switch1;
    }

    public Reference getSwitch2() {
        return switch2;
    }

    public void setSwitch2(Reference switch2) {
        this.switch2 = switch2;
    }

    /**
     * Only forwards to the inherited method.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
