// Stand-in for com.vmware.nsx.model.EdgeCluster, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class EdgeCluster implements StaticStructure {

    private String id;
    private String displayName;
    private String deploymentType;
    private String memberNodeType;
    private List<EdgeClusterMember> members;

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

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getMemberNodeType() {
        return memberNodeType;
    }

    public void setMemberNodeType(String memberNodeType) {
        this.memberNodeType = memberNodeType;
    }

    public List<EdgeClusterMember> getMembers() {
        return members;
    }

    public void setMembers(List<EdgeClusterMember> members) {
        this.members = members;
    }
}
