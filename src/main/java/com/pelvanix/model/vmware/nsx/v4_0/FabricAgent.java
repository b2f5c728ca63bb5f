/*
 * Describes one agent of a deployed service. It records the service id, name and vendor, the
 * agent's own id and name, its VM and host, its allocated address, its operational status and
 * initial data, and three Reference links. FabricAgentEntity is NSXEntity typed with this class.
 * The agent itself does not extend BaseDataEntity; only its nested HostInfo does, and HostInfo
 * adds no fields of its own. Every field starts null, and the accessors only store and return.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The NSX fabric agent object as the collector sends it, read from JSON.
 */
public class FabricAgent {
    private String agentId;
    private String agentName;
    private AllocatedIpAddress allocatedIpAddress;
    /**
     * This field, panDevice and partnerServiceManager are Reference values pointing at other
     * objects. Each stays null when the reading does not carry it.
     */
    private Reference checkpointGateway;
    /**
     * The host appears twice: host is a plain string, while hostInfo is a BaseDataEntity. They are
     * set separately and nothing here keeps them in step.
     */
    private String host;
    private HostInfo hostInfo;
    /**
     * Kept as an unparsed string, and nothing here reads or checks its format.
     */
    private String initialData;
    private String operationalStatus;
    private Reference panDevice;
    private Reference partnerServiceManager;
    private String serviceId;
    private String serviceName;
    private String serviceVendor;
    private String vmId;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public AllocatedIpAddress getAllocatedIpAddress() {
        return allocatedIpAddress;
    }

    public void setAllocatedIpAddress(AllocatedIpAddress allocatedIpAddress) {
        this.allocatedIpAddress = allocatedIpAddress;
    }

    public Reference getCheckpointGateway() {
        return checkpointGateway;
    }

    public void setCheckpointGateway(Reference checkpointGateway) {
        this.checkpointGateway = checkpointGateway;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getInitialData() {
        return initialData;
    }

    public void setInitialData(String initialData) {
        this.initialData = initialData;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    public Reference getPartnerServiceManager() {
        return partnerServiceManager;
    }

    public void setPartnerServiceManager(Reference partnerServiceManager) {
        this.partnerServiceManager = partnerServiceManager;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceVendor() {
        return serviceVendor;
    }

    public void setServiceVendor(String serviceVendor) {
        this.serviceVendor = serviceVendor;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /**
     * The canonical host info as the programs store it in the config store.
     */
    public static class HostInfo extends BaseDataEntity {
    }
}
