package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: service VM not healthy event.
 */
public class ServiceVMNotHealthyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ServiceVMNotHealthyEvent";

    private String metricName;
    private double observed;
    private double threshold;
    private Reference vm;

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
}
