package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
/**
 * A manager segment association, as part of the model.
 */
public class ManagerSegmentAssociation {
    private Reference manager;

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }
}
