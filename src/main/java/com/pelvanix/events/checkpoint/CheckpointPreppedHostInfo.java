/*
 * Mutable per-host record that the Check Point NSX event functions fill while joining a cluster
 * host with its fabric agent, service VMs and gateway, then read when building events.
 */
package com.pelvanix.events.checkpoint;

import com.pelvanix.model.core.Reference;

import java.util.HashSet;
import java.util.Set;

public class CheckpointPreppedHostInfo {

    private Reference host = null;
    private Reference Cluster = null;
    private Reference nsxFabricAgent = null;
    private Reference gateway = null;
    /**
     * Starts empty and is only cleared or added to, so getServiceVMs never returns null.
     */
    private Set<Reference> serviceVMs = new HashSet<>();

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getCluster() {
        return Cluster;
    }

    public void setCluster(Reference cluster) {
        Cluster = cluster;
    }

    public Reference getNsxFabricAgent() {
        return nsxFabricAgent;
    }


    public void setNsxFabricAgent(Reference nsxFabricAgent) {
        this.nsxFabricAgent = nsxFabricAgent;
    }

    public Reference getGateway() {
        return gateway;
    }

    public void setGateway(final Reference gateway) {
        this.gateway = gateway;
    }

    /**
     * Returns the live set, so changes made by a caller alter this record.
     */
    public Set<Reference> getServiceVMs() {
        return serviceVMs;
    }

    /**
     * Copies into the existing set; null leaves it empty, and passing this record's own
     * getServiceVMs result also empties it, since the clear runs before the copy.
     */
    public void setServiceVMs(final Set<Reference> serviceVMs) {
        this.serviceVMs.clear();
        if(serviceVMs != null) {
            this.serviceVMs.addAll(serviceVMs);
        }
    }
}
