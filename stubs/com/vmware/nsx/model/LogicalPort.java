// Stand-in for com.vmware.nsx.model.LogicalPort, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class LogicalPort implements StaticStructure {

    private String id;
    private String displayName;
    private String logicalSwitchId;
    private LogicalPortAttachment attachment;
    private String adminState;
    private String createUser;
    private List<Tag> tags;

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

    public String getLogicalSwitchId() {
        return logicalSwitchId;
    }

    public void setLogicalSwitchId(String logicalSwitchId) {
        this.logicalSwitchId = logicalSwitchId;
    }

    public LogicalPortAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(LogicalPortAttachment attachment) {
        this.attachment = attachment;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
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
}
