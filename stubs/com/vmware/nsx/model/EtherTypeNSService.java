// Stand-in for com.vmware.nsx.model.EtherTypeNSService, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class EtherTypeNSService implements StaticStructure {

    private String resourceType;
    private Long etherType;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Long getEtherType() {
        return etherType;
    }

    public void setEtherType(Long etherType) {
        this.etherType = etherType;
    }
}
