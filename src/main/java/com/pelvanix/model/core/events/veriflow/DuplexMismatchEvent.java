/*
 * Event describing two sides of a connection, each as a switch reference, a port reference and a
 * DuplexType. Fields ending in 1 belong to one side and those ending in 2 to the other; callers
 * fill them through the setters.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: duplex mismatch event.
 */
public class DuplexMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplexMismatchEvent";

    /**
     * Nothing checks that port1 sits on switch1 or that the two DuplexType values differ; the
     * event only stores what it is given.
     */
    private Reference port1;
    private DuplexType port1DuplexType;
    private Reference port2;
    private DuplexType port2DuplexType;
    private Reference switch1;
    private Reference switch2;

    public Reference getPort1() {
        return port1;
    }

    public void setPort1(Reference port1) {
        this.port1 = port1;
    }

    public DuplexType getPort1DuplexType() {
        return port1DuplexType;
    }

    public void setPort1DuplexType(DuplexType port1DuplexType) {
        this.port1DuplexType = port1DuplexType;
    }

    public Reference getPort2() {
        return port2;
    }

    public void setPort2(Reference port2) {
        this.port2 = port2;
    }

    public DuplexType getPort2DuplexType() {
        return port2DuplexType;
    }

    public void setPort2DuplexType(DuplexType port2DuplexType) {
        this.port2DuplexType = port2DuplexType;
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
     * Only forwards to the inherited addAssociatedManager and adds no behaviour of its own.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }
}
