/*
 * Holds a threshold event for a VeloCloud edge: a metric name with observed and threshold values,
 * and references to the edge, device, enterprise, anchor and L7 app. It also keeps a set of
 * affected links. It can be created empty, or with an object type that the second constructor
 * passes to the inherited setEntityType.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: velo cloud threshold event.
 */
public class VeloCloudThresholdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VeloCloudThresholdEvent";

    public VeloCloudThresholdEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public VeloCloudThresholdEvent(ObjectType eventObjectType) {
        // Only this constructor sets the entity type; the no-argument one leaves it alone.
        setEntityType(eventObjectType);
    }

    /**
     * Starts as an empty LinkedHashSet, so callers can add links right away; it keeps insertion
     * order and drops a link equal to one already held. setAffectedLinks swaps in the caller's own
     * set, which may be null.
     */
    private Set<Reference> affectedLinks = new LinkedHashSet<>();
    private Reference anchor;
    private Reference device;
    private Reference enterprise;
    private Reference l7App;
    private String metricName;
    /**
     * Both values default to 0.0 and are stored without being compared.
     */
    private double observed;
    private double threshold;
    private Reference veloCloudEdge;

    public Set<Reference> getAffectedLinks() {
        return affectedLinks;
    }

    public void setAffectedLinks(Set<Reference> affectedLinks) {
        this.affectedLinks = affectedLinks;
    }

    public Reference getAnchor() {
        return anchor;
    }

    public void setAnchor(Reference anchor) {
        this.anchor = anchor;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }

    public Reference getL7App() {
        return l7App;
    }

    public void setL7App(Reference l7App) {
        this.l7App = l7App;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public double getObserved() {
        return observed;
    }

    public void setObserved(double observed) {
        this.observed = observed;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public Reference getVeloCloudEdge() {
        return veloCloudEdge;
    }

    public void setVeloCloudEdge(Reference veloCloudEdge) {
        this.veloCloudEdge = veloCloudEdge;
    }
}
