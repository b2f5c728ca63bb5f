/*
 * Records a host's instance of a logical router as references to its host, its logical router, its
 * transport node and its switch ports, plus two type fields. The fields are independent: nothing
 * ties the host to the transport node or validates either one.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical virtual host router as the programs store it in the config store.
 */
public class VirtualHostRouter extends BaseDataEntity {
    private Reference host;
    private Reference logicalRouter;
    /**
     * Starts empty, so getSwitchPorts returns non-null until setSwitchPorts is given null. The set
     * is returned live, so callers change it in place.
     */
    private Set<Reference> switchPorts = new HashSet<>();
    private Reference transportNode;
    /**
     * Integer rather than int, so an unset type reads as null instead of zero.
     */
    private Integer type;
    private String vendorType;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getLogicalRouter() {
        return logicalRouter;
    }

    public void setLogicalRouter(Reference logicalRouter) {
        this.logicalRouter = logicalRouter;
    }

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public Reference getTransportNode() {
        return transportNode;
    }

    public void setTransportNode(Reference transportNode) {
        this.transportNode = transportNode;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
    }
}
