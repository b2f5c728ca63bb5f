/*
 * Problem event recording a host's feature value and its parent's feature value, both as strings.
 * It also holds the feature name, the feature event type, and references to the host, cluster and
 * nsxManager. Nothing in the class compares the two values, so the code that builds the event
 * decides whether they differ.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;

/**
 * Entity: host feature state mismatch event.
 */
public class HostFeatureStateMismatchEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostFeatureStateMismatchEvent";

    public HostFeatureStateMismatchEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public HostFeatureStateMismatchEvent(ObjectType objectType) {
        // Passes the kind to the inherited setEntityType. The no-argument constructor skips this
        // call.
        setEntityType(objectType);
    }
    /**
     * Like every field here, this is null until set. An event with only one of hostFeatureValue
     * and parentFeatureValue set is not rejected.
     */
    private String hostFeatureValue;

    private Reference cluster;
    private String featureEventType;
    private String featureName;
    private Reference host;
    private Reference nsxManager;
    private String parentFeatureValue;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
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

    public String getParentFeatureValue() {
        return parentFeatureValue;
    }

    public void setParentFeatureValue(String parentFeatureValue) {
        this.parentFeatureValue = parentFeatureValue;
    }

    public String getHostFeatureValue() {
        return hostFeatureValue;
    }

    public void setHostFeatureValue(String hostFeatureValue) {
        this.hostFeatureValue = hostFeatureValue;
    }
}
