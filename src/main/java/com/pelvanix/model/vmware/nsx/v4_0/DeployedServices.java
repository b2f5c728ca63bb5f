package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX deployed services object as the collector sends it, read from JSON.
 */
public class DeployedServices {
    private List<DeployedService> deployedService = new ArrayList<>();

    public List<DeployedService> getDeployedService() {
        return deployedService;
    }

    public void setDeployedService(List<DeployedService> deployedService) {
        this.deployedService = deployedService;
    }
}
