// Stand-in for com.vmware.nsx.model.LbService, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class LbService implements StaticStructure {

    private String id;
    private String displayName;
    private Boolean enabled;
    private String size;
    private ResourceReference attachment;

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public ResourceReference getAttachment() {
        return attachment;
    }

    public void setAttachment(ResourceReference attachment) {
        this.attachment = attachment;
    }
}
