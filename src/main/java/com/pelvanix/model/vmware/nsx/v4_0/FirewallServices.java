package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

public class FirewallServices {
    private List<ServiceReference> service = new ArrayList<>();

    public List<ServiceReference> getService() {
        return service;
    }

    public void setService(List<ServiceReference> service) {
        this.service = service;
    }
}
