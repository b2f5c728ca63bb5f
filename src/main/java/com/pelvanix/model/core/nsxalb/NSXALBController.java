package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALB controller.
 */
public class NSXALBController extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBController.config";

    private IpV4Address ipAddress;
    private Reference vmRef;

    public IpV4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpV4Address ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getVmRef() {
        return vmRef;
    }

    public void setVmRef(Reference vmRef) {
        this.vmRef = vmRef;
    }
}
