/*
 * Problem event holding a feature's version as seen on a host, on its cluster and on its
 * nsxManager, all as strings. It also holds references to the host, cluster, nsxManager and
 * vcManager, plus the feature name and event type. It has no constructor taking an ObjectType, so
 * it never calls setEntityType itself.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Entity: host feature version mismatch event.
 */
public class HostFeatureVersionMismatchEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostFeatureVersionMismatchEvent";
    /**
     * Versions are kept as given and are never parsed or compared here. Values such as 7.0 and
     * 7.0.0 are stored as two different strings.
     */
    private String hostFeatureVersion;

    private Reference cluster;
    private String clusterFeatureVersion;
    private String featureEventType;
    private String featureName;
    private Reference host;
    private Reference nsxManager;
    private String nsxManagerFeatureVersion;
    /**
     * vcManager is the only reference with no matching version field in this class.
     */
    private Reference vcManager;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public String getClusterFeatureVersion() {
        return clusterFeatureVersion;
    }

    public void setClusterFeatureVersion(String clusterFeatureVersion) {
        this.clusterFeatureVersion = clusterFeatureVersion;
    }

    public String getFeatureEventType() {
        return featureEventType;
    }

    public void setFeatureEventType(String featureEventType) {
        this.featureEventType = featureEventType;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public String getNsxManagerFeatureVersion() {
        return nsxManagerFeatureVersion;
    }

    public void setNsxManagerFeatureVersion(String nsxManagerFeatureVersion) {
        this.nsxManagerFeatureVersion = nsxManagerFeatureVersion;
    }

    public Reference getVcManager() {
        return vcManager;
    }

    public void setVcManager(Reference vcManager) {
        this.vcManager = vcManager;
    }

    public String getHostFeatureVersion() {
        return hostFeatureVersion;
    }

    public void setHostFeatureVersion(String hostFeatureVersion) {
        this.hostFeatureVersion = hostFeatureVersion;
    }
}
