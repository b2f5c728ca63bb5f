// Stand-in for com.vmware.nsx.model.VirtualMachine, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * Holds each virtual machine value in a plain field that its getter returns as set, with no
 * Builder and no _validate or _getDataValue, unlike the SDK's generated class, so nothing here
 * checks which values are present.
 */
public class VirtualMachine implements StaticStructure {

    private String externalId;
    private String resourceType;
    private String displayName;
    private String description;
    private String hostId;
    private String powerState;
    private List<String> computeIds;
    private List<Tag> tags;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public List<String> getComputeIds() {
        return computeIds;
    }

    public void setComputeIds(List<String> computeIds) {
        this.computeIds = computeIds;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
