/*
 * Problem event naming one edge VM that failed to communicate. edgeVM stays null until setEdgeVM
 * is called, and nothing else is stored here.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: edge VM communication failure event.
 */
public class EdgeVMCommunicationFailureEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeVMCommunicationFailureEvent";

    private Reference edgeVM;

    public Reference getEdgeVM() {
        return edgeVM;
    }

    public void setEdgeVM(Reference edgeVM) {
        this.edgeVM = edgeVM;
    }
}
