// Stand-in for com.vmware.nsx_policy.model.VirtualNetworkInterface, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;

public class VirtualNetworkInterface implements StaticStructure {

    private String externalId;
    private String hostId;
    private String deviceKey;
    private String lportAttachmentId;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getLportAttachmentId() {
        return lportAttachmentId;
    }

    public void setLportAttachmentId(String lportAttachmentId) {
        this.lportAttachmentId = lportAttachmentId;
    }
}
