// Stand-in for com.vmware.nsx_policy.model.Segment, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class Segment implements StaticStructure {

    private String displayName;
    private String path;
    private String parentPath;
    private String type;
    private List<SegmentSubnet> subnets;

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

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<SegmentSubnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<SegmentSubnet> subnets) {
        this.subnets = subnets;
    }
}
