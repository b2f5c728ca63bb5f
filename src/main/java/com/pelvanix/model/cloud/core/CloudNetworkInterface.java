package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudNetworkInterface extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudNetworkInterface.config";
    private Reference cloudNetwork;
    private Reference connectedTo;
    private Reference goTransEntity;
    private Reference layer2Network;
    private String physicalAddress;
    private String provisionedState;
    private String region;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public Reference getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(Reference connectedTo) {
        this.connectedTo = connectedTo;
    }

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
