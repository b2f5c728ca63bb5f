/*
 * Carries a pair of ports, each with its switch and a channel state string, plus one shared
 * membership string, in a BaseEvent subtype. All seven fields are plain holders. Setters store the
 * given value as is and getters return it. Nothing here checks that port1 belongs to switch1 or
 * that the two sides differ.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: port channel mismatch event.
 */
public class PortChannelMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PortChannelMismatchEvent";

    private Reference port1;
    /**
     * Free-form text. No code here compares it with port2ChannelState.
     */
    private String port1ChannelState;
    private Reference port2;
    private String port2ChannelState;
    private String portChannelMembership;
    private Reference switch1;
    private Reference switch2;

    public Reference getPort1() {
        return port1;
    }

    public void setPort1(Reference port1) {
        this.port1 = port1;
    }

    public String getPort1ChannelState() {
        return port1ChannelState;
    }

    public void setPort1ChannelState(String port1ChannelState) {
        this.port1ChannelState = port1ChannelState;
    }

    public Reference getPort2() {
        return port2;
    }

    public void setPort2(Reference port2) {
        this.port2 = port2;
    }

    public String getPort2ChannelState() {
        return port2ChannelState;
    }

    public void setPort2ChannelState(String port2ChannelState) {
        this.port2ChannelState = port2ChannelState;
    }

    public String getPortChannelMembership() {
        return portChannelMembership;
    }

    public void setPortChannelMembership(String portChannelMembership) {
        this.portChannelMembership = portChannelMembership;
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
     * This public method only forwards to the BaseEvent method of the same name, so its behaviour,
     * including on null, is whatever BaseEvent does.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
