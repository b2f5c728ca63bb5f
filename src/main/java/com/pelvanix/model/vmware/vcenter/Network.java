/*
 * A network entity that adds references to its hosts and VMs to the ManagedEntity fields. Both
 * lists start empty, and the setters store the given list as it is.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter network object as the collector sends it, read from JSON.
 */
public class Network extends ManagedEntity {
    private List<ManagedObjectReference> host = new ArrayList<>();
    private List<ManagedObjectReference> vm = new ArrayList<>();

    public List<ManagedObjectReference> getHost() {
        return host;
    }

    public void setHost(List<ManagedObjectReference> host) {
        this.host = host;
    }

    public List<ManagedObjectReference> getVm() {
        return vm;
    }

    public void setVm(List<ManagedObjectReference> vm) {
        this.vm = vm;
    }
}
