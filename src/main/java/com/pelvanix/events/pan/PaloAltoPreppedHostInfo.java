/*
 * Plain holder for references to a host, its cluster, an NSX fabric agent and a PAN device, plus a
 * set of service VM references. The service VM set is owned by this object and is never replaced,
 * only refilled.
 */
package com.pelvanix.events.pan;

import com.pelvanix.model.core.Reference;

import java.util.HashSet;
import java.util.Set;

public class PaloAltoPreppedHostInfo {

    private Reference host = null;
    private Reference Cluster = null;
    private Reference nsxFabricAgent = null;
    private Reference panDevice = null;
    private Set<Reference> serviceVMs = new HashSet<Reference>();
    public Reference getHost() {
        return host;
    }
    public void setHost(Reference host) {
        this.host = host;
    }
    public Reference getCluster() {
        return Cluster;
    }
    public void setCluster(Reference cluster)
    {
        this.Cluster = cluster;
    }


    public Reference getNsxFabricAgent()
    {
        return nsxFabricAgent;
    }

    public void setNsxFabricAgent(Reference nsxFabricAgent)
    {
        this.nsxFabricAgent = nsxFabricAgent;
    }

    public Reference getPanDevice() {
        return panDevice;
    }
    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    /**
     * Returns the live internal set, so callers that change it change this object.
     */
    public Set<Reference> getServiceVMs() {
        return serviceVMs;
    }
    /**
     * Copies the given elements into the owned set instead of keeping the caller's set, and a null
     * argument just empties it.
     */
    public void setServiceVMs(Set<Reference> serviceVMs) {
        // Passing back the set from getServiceVMs would otherwise be cleared before addAll ran,
        // which would leave it empty.
        if(serviceVMs == this.serviceVMs) {
            return;
        }
        this.serviceVMs.clear();
        if(serviceVMs != null) {
            this.serviceVMs.addAll(serviceVMs);
        }
    }
}
