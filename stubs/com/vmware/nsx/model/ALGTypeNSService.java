// Stand-in for com.vmware.nsx.model.ALGTypeNSService, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class ALGTypeNSService implements StaticStructure {

    private String resourceType;
    private String alg;
    private List<String> sourcePorts;
    private List<String> destinationPorts;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public List<String> getSourcePorts() {
        return sourcePorts;
    }

    public void setSourcePorts(List<String> sourcePorts) {
        this.sourcePorts = sourcePorts;
    }

    public List<String> getDestinationPorts() {
        return destinationPorts;
    }

    public void setDestinationPorts(List<String> destinationPorts) {
        this.destinationPorts = destinationPorts;
    }
}
