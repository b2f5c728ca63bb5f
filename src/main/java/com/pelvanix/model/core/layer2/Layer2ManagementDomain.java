package com.pelvanix.model.core.layer2;

import com.pelvanix.model.core.Reference;

/**
 * A layer2 management domain, as part of the model.
 */
public class Layer2ManagementDomain {
    private Reference controller;

    public Reference getController() {
        return controller;
    }

    public void setController(Reference controller) {
        this.controller = controller;
    }
}
