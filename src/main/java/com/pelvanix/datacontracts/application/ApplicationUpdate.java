/*
 * Reports how one saved application changed: its model key and name, an overall status, and one
 * TierUpdate per tier.
 */
package com.pelvanix.datacontracts.application;

import java.util.ArrayList;
import java.util.List;

/**
 * How a saved application changed against its discovered source, tier by tier.
 */
public class ApplicationUpdate {

    private String modelKey;
    private String name;
    private UpdateStatus status;
    /**
     * Starts empty rather than null, so an application without tiers reports an empty list unless
     * a setter stores null.
     */
    private List<TierUpdate> tiers = new ArrayList<>();

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UpdateStatus getStatus() {
        return status;
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

    public List<TierUpdate> getTiers() {
        return tiers;
    }

    public void setTiers(List<TierUpdate> tiers) {
        this.tiers = tiers;
    }

}
