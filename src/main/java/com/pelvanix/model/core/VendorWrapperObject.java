package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A vendor wrapper object, as part of the model.
 */
public class VendorWrapperObject {
    /** The vendor object, stored with its class so that it is read back as what it was. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private Object vmware;

    public Object getVmware() {
        return vmware;
    }

    public void setVmware(Object vmware) {
        this.vmware = vmware;
    }
}
