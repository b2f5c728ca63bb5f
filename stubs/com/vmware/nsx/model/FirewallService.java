// Stand-in for com.vmware.nsx.model.FirewallService, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;

public class FirewallService implements StaticStructure {

    private Boolean isValid;
    private String targetDisplayName;
    private String targetId;
    private String targetType;
    private Structure service;

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    public String getTargetDisplayName() {
        return targetDisplayName;
    }

    public void setTargetDisplayName(String targetDisplayName) {
        this.targetDisplayName = targetDisplayName;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public Structure getService() {
        return service;
    }

    public void setService(Structure service) {
        this.service = service;
    }
}
