/*
 * Describes two ports on two switches in a BaseEvent subtype, with each side's VLAN list kept as a
 * plain string. Each setter overwrites its field and each getter returns it. The class does no
 * parsing, so the string format is set entirely by the caller.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: port trunk mismatch event.
 */
public class PortTrunkMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PortTrunkMismatchEvent";

    private Reference port1;
    private Reference port2;
    private Reference switch1;
    private Reference switch2;
    /**
     * VLANs for the port1 side, held as one unparsed string, null until set.
     */
    private String vlans1;
    private String vlans2;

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

    public String getVlans1() {
        return vlans1;
    }

    public void setVlans1(String vlans1) {
        this.vlans1 = vlans1;
    }

    public String getVlans2() {
        return vlans2;
    }

    public void setVlans2(String vlans2) {
        this.vlans2 = vlans2;
    }

    /**
     * Only delegates to the superclass method of the same name.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
