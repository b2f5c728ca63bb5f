package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall services object as the collector sends it, read from JSON.
 */
public class FirewallServices {
    private List<ServiceReference> service = new ArrayList<>();

    public List<ServiceReference> getService() {
        return service;
    }

    public void setService(List<ServiceReference> service) {
        this.service = service;
    }
}
