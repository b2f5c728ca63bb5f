// Stand-in for com.vmware.nsx_policy.model.Tier0Interface, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class Tier0Interface implements StaticStructure {

    private String id;
    private String displayName;
    private String path;
    private String type;
    private List<InterfaceSubnet> subnets;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<InterfaceSubnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<InterfaceSubnet> subnets) {
        this.subnets = subnets;
    }
}
