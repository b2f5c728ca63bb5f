/*
 * Event describing two sides of a link, each as a switch reference, a port reference and a
 * NativeVlanTaggingModes value. Fields ending in 1 belong to one side and those ending in 2 to the
 * other; each is set on its own through its setter.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.NativeVlanTaggingModes;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: native vlan tagging mismatch event.
 */
public class NativeVlanTaggingMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NativeVlanTaggingMismatchEvent";

    /**
     * Despite the Enabled suffix, these hold a NativeVlanTaggingModes value, not a boolean, and
     * start null.
     */
    private NativeVlanTaggingModes nativeVlanTagging1Enabled;
    private NativeVlanTaggingModes nativeVlanTagging2Enabled;
    /**
     * Nothing checks that port1 lies on switch1 or that port2 lies on switch2; the event stores
     * what it is given.
     */
    private Reference port1;
    private Reference port2;
    private Reference switch1;
    private Reference switch2;

    public NativeVlanTaggingModes getNativeVlanTagging1Enabled() {
        return nativeVlanTagging1Enabled;
    }

    public void setNativeVlanTagging1Enabled(NativeVlanTaggingModes nativeVlanTagging1Enabled) {
        this.nativeVlanTagging1Enabled = nativeVlanTagging1Enabled;
    }

    public NativeVlanTaggingModes getNativeVlanTagging2Enabled() {
        return nativeVlanTagging2Enabled;
    }

    public void setNativeVlanTagging2Enabled(NativeVlanTaggingModes nativeVlanTagging2Enabled) {
        this.nativeVlanTagging2Enabled = nativeVlanTagging2Enabled;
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
     * Only forwards to the inherited addAssociatedManager, adding no logic of its own.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
