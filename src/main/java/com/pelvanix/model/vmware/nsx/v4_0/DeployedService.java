package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX deployed service object as the collector sends it, read from JSON.
 */
public class DeployedService {
    private Member cluster;
    private String serviceName;

    public Member getCluster() {
        return cluster;
    }

    public void setCluster(Member cluster) {
        this.cluster = cluster;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
