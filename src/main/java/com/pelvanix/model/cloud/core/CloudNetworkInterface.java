/*
 * Adds to a numbered network interface the cloud network it sits in, what it is connected to, two
 * further references (goTransEntity and fwTransEntity), and its provisioned state and region. All
 * are single values, null until set, and read and written with no checks.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudNetworkInterface extends NumberedNetworkInterface {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudNetworkInterface.config";
    /**
     * Held as a Reference to the owning network entity rather than as the CloudNetwork object
     * itself.
     */
    private Reference cloudNetwork;
    private Reference connectedTo;
    private Reference goTransEntity;
    private String provisionedState;
    private String region;
    private Reference fwTransEntity;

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

    public Reference getFwTransEntity() {
        return fwTransEntity;
    }

    public void setFwTransEntity(Reference fwTransEntity) {
        this.fwTransEntity = fwTransEntity;
    }
}
