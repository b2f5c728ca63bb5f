/*
 * Event describing two sides of a link, each as a switch reference, a port reference and a native
 * Vlan. Fields ending in 1 describe one side and those ending in 2 the other.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: native vlan mismatch event.
 */
public class NativeVlanMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NativeVlanMismatchEvent";

    /**
     * Both Vlan fields start null. Nothing here compares them; the event stores both as given.
     */
    private Vlan nativeVlan1;
    private Vlan nativeVlan2;
    /**
     * Nothing checks that port1 lies on switch1 or that port2 lies on switch2.
     */
    private Reference port1;
    private Reference port2;
    private Reference switch1;
    private Reference switch2;

    public Vlan getNativeVlan1() {
        return nativeVlan1;
    }

    public void setNativeVlan1(Vlan nativeVlan1) {
        this.nativeVlan1 = nativeVlan1;
    }

    public Vlan getNativeVlan2() {
        return nativeVlan2;
    }

    public void setNativeVlan2(Vlan nativeVlan2) {
        this.nativeVlan2 = nativeVlan2;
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
     * Only forwards to the inherited addAssociatedManager, adding no logic.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
