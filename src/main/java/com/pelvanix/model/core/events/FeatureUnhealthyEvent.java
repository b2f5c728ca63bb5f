/*
 * Problem event for a feature found unhealthy. It holds strings for the feature name, its event
 * type and an error message, plus references to the source, the source's parent and the
 * nsxManager. Every field is a plain property with no checks, so any of them may be null.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Entity: feature unhealthy event.
 */
public class FeatureUnhealthyEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FeatureUnhealthyEvent";
    private String errorMessage;

    private String featureEventType;
    private String featureName;
    private Reference nsxManager;
    /**
     * source and sourceParent are set separately, so nothing here keeps sourceParent in step with
     * source.
     */
    private Reference source;
    private Reference sourceParent;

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

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getSource() {
        return source;
    }

    public void setSource(Reference source) {
        this.source = source;
    }

    public Reference getSourceParent() {
        return sourceParent;
    }

    public void setSourceParent(Reference sourceParent) {
        this.sourceParent = sourceParent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
