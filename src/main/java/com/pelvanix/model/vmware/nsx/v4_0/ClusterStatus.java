/*
 * Holds one cluster's status as read from JSON: a cluster id, a generation number, an overall
 * status string and the per-host statuses. The per-host statuses sit one level down inside a
 * HostStatusList wrapper, not directly as a list. The type only stores and returns these values.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX cluster status object as the collector sends it, read from JSON.
 */
public class ClusterStatus {
    private String clusterId;
    /**
     * Boxed Integer, so a reading with no generation number leaves it null, and unboxing that into
     * an int throws a NullPointerException.
     */
    private Integer generationNumber;
    private HostStatusList hostStatusList;
    private String status;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

    public HostStatusList getHostStatusList() {
        return hostStatusList;
    }

    public void setHostStatusList(HostStatusList hostStatusList) {
        this.hostStatusList = hostStatusList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The list element of the JSON, holding the HostStatus entries. */
    public static class HostStatusList {
        private List<HostStatus> hostStatus = new ArrayList<>();

        public List<HostStatus> getHostStatus() {
            return hostStatus;
        }

        public void setHostStatus(List<HostStatus> hostStatus) {
            this.hostStatus = hostStatus;
        }
    }
}
