/*
 * Problem event for an edge VM that does not respond, holding that VM and its edge device as two
 * separate references. Neither is checked against the other, and either may be null.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: edge VM not responding event.
 */
public class EdgeVMNotRespondingEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeVMNotRespondingEvent";

    private Reference edgeDevice;
    private Reference edgeVM;

    public Reference getEdgeDevice() {
        return edgeDevice;
    }

    public void setEdgeDevice(Reference edgeDevice) {
        this.edgeDevice = edgeDevice;
    }

    public Reference getEdgeVM() {
        return edgeVM;
    }

    public void setEdgeVM(Reference edgeVM) {
        this.edgeVM = edgeVM;
    }
}
