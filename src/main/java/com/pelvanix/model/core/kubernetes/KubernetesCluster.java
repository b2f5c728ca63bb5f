/*
 * A BaseDataEntity, not a K8SDataEntity, holding the cluster's API server string, its IP
 * addresses, a manager id, a running-as string and a set of inventory references.
 */
package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: kubernetes cluster.
 */
public class KubernetesCluster extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesCluster.config";

    private String apiServer;
    /**
     * Starts empty. The LinkedHashSet keeps insertion order and drops repeats by Reference
     * equality, and getInventorySet returns this live set.
     */
    private Set<Reference> inventorySet = new LinkedHashSet<>();
    /**
     * Behaves like inventorySet (live, ordered, no repeats), with repeats judged by IpAddress
     * equality.
     */
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private String managerId;
    /**
     * Kept as given. No value is checked.
     */
    private String runningAs;

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public Set<Reference> getInventorySet() {
        return inventorySet;
    }

    public void setInventorySet(Set<Reference> inventorySet) {
        this.inventorySet = inventorySet;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getRunningAs() {
        return runningAs;
    }

    public void setRunningAs(String runningAs) {
        this.runningAs = runningAs;
    }
}
