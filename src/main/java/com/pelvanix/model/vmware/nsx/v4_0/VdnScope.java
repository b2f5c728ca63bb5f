/*
 * Holds one VDN scope as a mutable bean on top of BaseDataEntity, with its clusters in two nested
 * classes that follow the layers of the JSON. Reaching one ClusterObj takes
 * getClusters().getCluster().get(i).getCluster(). Each step can be null except the list, which
 * starts empty until a setter replaces it.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical vdn scope as the programs store it in the config store.
 */
public class VdnScope extends BaseDataEntity {
    /**
     * Not initialized, so it is null until setClusters is called, unlike the list inside Clusters.
     */
    private VdnScope.Clusters clusters;
    private String controlPlaneMode;
    /**
     * This field and virtualWireCount are boxed, so each reads null when the value is absent.
     */
    private Boolean isUniversal;
    private Integer virtualWireCount;

    public VdnScope.Clusters getClusters() {
        return clusters;
    }

    public void setClusters(VdnScope.Clusters clusters) {
        this.clusters = clusters;
    }

    public String getControlPlaneMode() {
        return controlPlaneMode;
    }

    public void setControlPlaneMode(String controlPlaneMode) {
        this.controlPlaneMode = controlPlaneMode;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public Integer getVirtualWireCount() {
        return virtualWireCount;
    }

    public void setVirtualWireCount(Integer virtualWireCount) {
        this.virtualWireCount = virtualWireCount;
    }

    /**
     * The NSX clusters object as the collector sends it, read from JSON.
     */
    public static class Clusters {
        private List<Cluster> cluster = new ArrayList<>();

        public List<Cluster> getCluster() {
            return cluster;
        }

        public void setCluster(List<Cluster> cluster) {
            this.cluster = cluster;
        }

        /** One cluster of the scope, wrapping the cluster object. */
        public static class Cluster {
            /**
             * Each list entry holds just one ClusterObj, so the cluster data sits one level below
             * the entry.
             */
            private ClusterObj cluster;

            public ClusterObj getCluster() {
                return cluster;
            }

            public void setCluster(ClusterObj cluster) {
                this.cluster = cluster;
            }
        }
    }
}
