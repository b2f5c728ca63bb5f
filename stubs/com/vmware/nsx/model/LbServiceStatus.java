// Stand-in for com.vmware.nsx.model.LbServiceStatus, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class LbServiceStatus implements StaticStructure {

    private List<String> activeTransportNodes;
    private List<String> standbyTransportNodes;
    private String serviceStatus;
    private List<LbVirtualServerStatus> virtualServers;
    private List<LbPoolStatus> pools;

    public List<String> getActiveTransportNodes() {
        return activeTransportNodes;
    }

    public void setActiveTransportNodes(List<String> activeTransportNodes) {
        this.activeTransportNodes = activeTransportNodes;
    }

    public List<String> getStandbyTransportNodes() {
        return standbyTransportNodes;
    }

    public void setStandbyTransportNodes(List<String> standbyTransportNodes) {
        this.standbyTransportNodes = standbyTransportNodes;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public List<LbVirtualServerStatus> getVirtualServers() {
        return virtualServers;
    }

    public void setVirtualServers(List<LbVirtualServerStatus> virtualServers) {
        this.virtualServers = virtualServers;
    }

    public List<LbPoolStatus> getPools() {
        return pools;
    }

    public void setPools(List<LbPoolStatus> pools) {
        this.pools = pools;
    }
}
