/*
 * Event recording a metric name with its observed value and threshold for a VM, plus a manager
 * reference. The one-argument constructor stores the given object type through setEntityType; the
 * no-argument one leaves all fields at their defaults.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: service VM not healthy event.
 */
public class ServiceVMNotHealthyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ServiceVMNotHealthyEvent";

    public ServiceVMNotHealthyEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public ServiceVMNotHealthyEvent(ObjectType eventObjectType) {
        setEntityType(eventObjectType);
    }

    private String metricName;
    /**
     * Both numbers default to 0.0 when never set, so an unset pair reads as observed equal to
     * threshold; nothing here compares the two.
     */
    private double observed;
    private double threshold;
    /**
     * Both references start null and are independent of the metric fields.
     */
    private Reference vm;
    private Reference nsxManager;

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

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }
}
