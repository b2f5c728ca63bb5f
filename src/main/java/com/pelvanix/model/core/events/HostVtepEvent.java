/*
 * Problem event about a host's VTEPs. It holds the host, its cluster, the nsxManager, the feature
 * name and event type, and an ordered set of VTEP references. There is no add method for VTEPs, so
 * they go in through getVteps().add or by replacing the whole set with setVteps.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: host vtep event.
 */
public class HostVtepEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostVtepEvent";

    public HostVtepEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public HostVtepEvent(ObjectType objectType) {
        // Hands the kind to the inherited setEntityType. An event built with the no-argument
        // constructor does not make that call.
        setEntityType(objectType);
    }

    private Reference cluster;
    private String featureEventType;
    private String featureName;
    private Reference host;
    private Reference nsxManager;
    /**
     * Starts empty, so getVteps never returns null unless setVteps(null) is called. A Reference
     * already present is not added twice.
     */
    private Set<Reference> vteps = new LinkedHashSet<>();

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

    public Set<Reference> getVteps() {
        return vteps;
    }

    public void setVteps(Set<Reference> vteps) {
        this.vteps = vteps;
    }
}
