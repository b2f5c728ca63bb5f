// Stand-in for com.vmware.nsx_policy.model.L4PortSetServiceEntry, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class L4PortSetServiceEntry implements StaticStructure {

    private String id;
    private String path;
    private String resourceType;
    private String displayName;
    private String l4Protocol;
    private List<String> sourcePorts;
    private List<String> destinationPorts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getL4Protocol() {
        return l4Protocol;
    }

    public void setL4Protocol(String l4Protocol) {
        this.l4Protocol = l4Protocol;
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
