// Stand-in for com.vmware.nsx.model.NodeInterfaceProperties, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class NodeInterfaceProperties implements StaticStructure {

    private String interfaceId;
    private String interfaceType;
    private List<NodeInterfaceAlias> interfaceAlias;
    private Long mtu;
    private String linkStatus;
    private String adminStatus;

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public List<NodeInterfaceAlias> getInterfaceAlias() {
        return interfaceAlias;
    }

    public void setInterfaceAlias(List<NodeInterfaceAlias> interfaceAlias) {
        this.interfaceAlias = interfaceAlias;
    }

    public Long getMtu() {
        return mtu;
    }

    public void setMtu(Long mtu) {
        this.mtu = mtu;
    }

    public String getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(String linkStatus) {
        this.linkStatus = linkStatus;
    }

    public String getAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(String adminStatus) {
        this.adminStatus = adminStatus;
    }
}
