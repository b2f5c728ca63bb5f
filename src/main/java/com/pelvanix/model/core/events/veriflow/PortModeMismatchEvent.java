/*
 * Records two ports with their switches and SwitchPortMode values in a BaseEvent subtype. The
 * layout is the same side-1/side-2 pattern as the channel variant, but the modes are typed instead
 * of strings. Fields are stored and returned unchanged, and nothing checks that the two modes
 * differ.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: port mode mismatch event.
 */
public class PortModeMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PortModeMismatchEvent";

    private Reference port1;
    /**
     * Typed as SwitchPortMode, so only that type's values or null can be stored. It stays null
     * until setPort1Mode is called.
     */
    private SwitchPortMode port1Mode;
    private Reference port2;
    private SwitchPortMode port2Mode;
    private Reference switch1;
    private Reference switch2;

    public Reference getPort1() {
        return port1;
    }

    public void setPort1(Reference port1) {
        this.port1 = port1;
    }

    public SwitchPortMode getPort1Mode() {
        return port1Mode;
    }

    public void setPort1Mode(SwitchPortMode port1Mode) {
        this.port1Mode = port1Mode;
    }

    public Reference getPort2() {
        return port2;
    }

    public void setPort2(Reference port2) {
        this.port2 = port2;
    }

    public SwitchPortMode getPort2Mode() {
        return port2Mode;
    }

    public void setPort2Mode(SwitchPortMode port2Mode) {
        this.port2Mode = port2Mode;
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
     * Forwards to BaseEvent's addAssociatedManager unchanged.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
