/*
 * Carries the canonical record of a fabric agent: references to its host, its partner service
 * manager and agent and the devices it serves, plus a service name, device IP and operational
 * status. It has accessors only, and each getter returns the stored object itself, so a caller
 * that changes a returned set changes this agent.
 */
package com.pelvanix.model.vmware.nsx.core;

import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;

/**
 * The canonical fabric agent as the programs store it in the config store.
 */
public class FabricAgent extends BaseDataEntity {
    /**
     * Each reference stays null until its setter runs; none is derived from another field.
     */
    private Reference checkpointGateway;
    private Reference host;
    private Reference panDevice;
    private Reference partnerServiceAgent;
    private Reference partnerServiceManager;
    private IpAddress serviceDeviceIp;
    /**
     * LinkedHashSet keeps service devices in the order they are added and drops a Reference equal
     * to one already held; setServiceDevices replaces it with the caller's set, whose own ordering
     * then applies.
     */
    private java.util.Set<Reference> serviceDevices = new java.util.LinkedHashSet<>();
    private String serviceName;
    /**
     * Null until set, so readers must allow for an agent with no operational status.
     */
    private OperationalStatus operationalStatus;

    public Reference getCheckpointGateway() {
        return checkpointGateway;
    }

    public void setCheckpointGateway(Reference checkpointGateway) {
        this.checkpointGateway = checkpointGateway;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    public Reference getPartnerServiceAgent() {
        return partnerServiceAgent;
    }

    public void setPartnerServiceAgent(Reference partnerServiceAgent) {
        this.partnerServiceAgent = partnerServiceAgent;
    }

    public Reference getPartnerServiceManager() {
        return partnerServiceManager;
    }

    public void setPartnerServiceManager(Reference partnerServiceManager) {
        this.partnerServiceManager = partnerServiceManager;
    }

    public IpAddress getServiceDeviceIp() {
        return serviceDeviceIp;
    }

    public void setServiceDeviceIp(IpAddress serviceDeviceIp) {
        this.serviceDeviceIp = serviceDeviceIp;
    }

    public java.util.Set<Reference> getServiceDevices() {
        return serviceDevices;
    }

    public void setServiceDevices(java.util.Set<Reference> serviceDevices) {
        this.serviceDevices = serviceDevices;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }
}
