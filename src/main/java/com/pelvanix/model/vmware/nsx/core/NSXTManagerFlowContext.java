package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Reference;

/**
 * The address domain of an NSX-T manager.
 */
public class NSXTManagerFlowContext extends NsxFlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTManagerFlowContext.config";

    /** The NSX-T manager whose domain this is. */
    private Reference nsxtManager;

    public Reference getNsxtManager() {
        return nsxtManager;
    }

    public void setNsxtManager(Reference nsxtManager) {
        this.nsxtManager = nsxtManager;
    }
}
