package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall status object as the collector sends it, read from JSON.
 */
public class FirewallStatus {
    private List<ClusterStatus> clusterList = new ArrayList<>();
    private Integer generationNumber;
    private String status;

    public List<ClusterStatus> getClusterList() {
        return clusterList;
    }

    public void setClusterList(List<ClusterStatus> clusterList) {
        this.clusterList = clusterList;
    }

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
