// Stand-in for com.vmware.nsx.model.VirtualNetworkInterface, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * Stores each interface value, including the IpAddressInfo list, in a plain field that its getter
 * returns as set; it offers no Builder, _validate or _getDataValue, which the SDK's generated
 * model class has.
 */
public class VirtualNetworkInterface implements StaticStructure {

    private String externalId;
    private String description;
    private String ownerVmId;
    private String hostId;
    private String deviceKey;
    private String lportAttachmentId;
    private List<IpAddressInfo> ipAddressInfo;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerVmId() {
        return ownerVmId;
    }

    public void setOwnerVmId(String ownerVmId) {
        this.ownerVmId = ownerVmId;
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

    public List<IpAddressInfo> getIpAddressInfo() {
        return ipAddressInfo;
    }

    public void setIpAddressInfo(List<IpAddressInfo> ipAddressInfo) {
        this.ipAddressInfo = ipAddressInfo;
    }
}
