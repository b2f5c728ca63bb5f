package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall status object as the collector sends it, read from JSON.
 */
public class FirewallStatus {
    private ClusterList clusterList;
    private Integer generationNumber;
    private String status;

    public ClusterList getClusterList() {
        return clusterList;
    }

    public void setClusterList(ClusterList clusterList) {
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

    /** The list element of the JSON, holding the ClusterStatus entries. */
    public static class ClusterList {
        private List<ClusterStatus> clusterStatus = new ArrayList<>();

        public List<ClusterStatus> getClusterStatus() {
            return clusterStatus;
        }

        public void setClusterStatus(List<ClusterStatus> clusterStatus) {
            this.clusterStatus = clusterStatus;
        }
    }
}
