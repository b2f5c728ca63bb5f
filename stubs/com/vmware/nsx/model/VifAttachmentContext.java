// Stand-in for com.vmware.nsx.model.VifAttachmentContext, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class VifAttachmentContext implements StaticStructure {

    private String vifType;
    private Long trafficTag;
    private String transportNodeUuid;

    public String getVifType() {
        return vifType;
    }

    public void setVifType(String vifType) {
        this.vifType = vifType;
    }

    public Long getTrafficTag() {
        return trafficTag;
    }

    public void setTrafficTag(Long trafficTag) {
        this.trafficTag = trafficTag;
    }

    public String getTransportNodeUuid() {
        return transportNodeUuid;
    }

    public void setTransportNodeUuid(String transportNodeUuid) {
        this.transportNodeUuid = transportNodeUuid;
    }
}
