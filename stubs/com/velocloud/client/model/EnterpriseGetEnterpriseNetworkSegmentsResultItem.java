// Stand-in for com.velocloud.client.model.EnterpriseGetEnterpriseNetworkSegmentsResultItem, a model
// class of the SD-WAN orchestrator client, which no registry serves: a data holder with only the
// members the project calls; what is set is what is read back.
package com.velocloud.client.model;

public class EnterpriseGetEnterpriseNetworkSegmentsResultItem {

    private String name;
    private String logicalId;
    private String description;
    private Integer profileCount;
    private String type;
    private Integer enterpriseId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getProfileCount() {
        return profileCount;
    }

    public void setProfileCount(Integer profileCount) {
        this.profileCount = profileCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }
}
