package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.Reference;

/**
 * A DLR control plane, as part of the model.
 */
public class DLRControlPlane {
    private Reference primaryNSXController;

    public Reference getPrimaryNSXController() {
        return primaryNSXController;
    }

    public void setPrimaryNSXController(Reference primaryNSXController) {
        this.primaryNSXController = primaryNSXController;
    }
}
