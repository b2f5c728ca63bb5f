package com.pelvanix.model.core;

/**
 * A vendor wrapper object, as part of the model.
 */
public class VendorWrapperObject {
    private Object vmware;

    public Object getVmware() {
        return vmware;
    }

    public void setVmware(Object vmware) {
        this.vmware = vmware;
    }
}
