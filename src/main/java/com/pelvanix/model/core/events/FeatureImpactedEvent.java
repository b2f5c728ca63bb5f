/*
 * Problem event tying a named feature and its status, both free strings, to one host. All three
 * fields are null until set and are not checked against each other.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;

/**
 * Event: feature impacted event.
 */
public class FeatureImpactedEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FeatureImpactedEvent";

    public FeatureImpactedEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public FeatureImpactedEvent(ObjectType objectType) {
        // Passes the kind to the inherited setEntityType. An event built with the no-argument
        // constructor makes no such call.
        setEntityType(objectType);
    }

    private String featureName;
    private String featureStatus;
    private Reference host;

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureStatus() {
        return featureStatus;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
