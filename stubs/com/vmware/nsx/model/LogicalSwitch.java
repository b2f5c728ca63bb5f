// Stand-in for com.vmware.nsx.model.LogicalSwitch, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * Stores each switch value, including the tag list and the Long vni and vlan, in a plain field
 * that its getter returns unchanged; it lacks the Builder and the _validate and _getDataValue
 * methods of the SDK's generated class.
 */
public class LogicalSwitch implements StaticStructure {

    private String id;
    private String displayName;
    private String createUser;
    private List<Tag> tags;
    private String uplinkTeamingPolicyName;
    private Long vni;
    private String adminState;
    private String transportZoneId;
    private Long vlan;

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

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getUplinkTeamingPolicyName() {
        return uplinkTeamingPolicyName;
    }

    public void setUplinkTeamingPolicyName(String uplinkTeamingPolicyName) {
        this.uplinkTeamingPolicyName = uplinkTeamingPolicyName;
    }

    public Long getVni() {
        return vni;
    }

    public void setVni(Long vni) {
        this.vni = vni;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getTransportZoneId() {
        return transportZoneId;
    }

    public void setTransportZoneId(String transportZoneId) {
        this.transportZoneId = transportZoneId;
    }

    public Long getVlan() {
        return vlan;
    }

    public void setVlan(Long vlan) {
        this.vlan = vlan;
    }
}
