/*
 * Holds an application as a Group that also carries its tiers, a tier count, two flags and an
 * update status, each read and written through plain getters and setters. Nothing here keeps
 * tierCount in step with the tiers list, so each must be set on its own.
 */
package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.datacontracts.application.UpdateStatus;
import com.pelvanix.datacontracts.plan.DiscoveryInfo;
import com.pelvanix.datacontracts.plan.Group;
import java.util.ArrayList;
import java.util.List;

/**
 * An application: a group with tiers.
 */
public class Application extends Group {

    /**
     * Starts empty rather than null, so getTiers can be iterated on a new object; setTiers may
     * still replace it with null.
     */
    private List<Tier> tiers = new ArrayList<>();
    private Integer tierCount;
    private boolean enableThreshold;
    private boolean memberLimitExceeded;
    private UpdateStatus updateStatus;

    public List<Tier> getTiers() {
        return tiers;
    }

    public void setTiers(List<Tier> tiers) {
        this.tiers = tiers;
    }

    public Integer getTierCount() {
        return tierCount;
    }

    public void setTierCount(Integer tierCount) {
        this.tierCount = tierCount;
    }

    public boolean isEnableThreshold() {
        return enableThreshold;
    }

    public void setEnableThreshold(boolean enableThreshold) {
        this.enableThreshold = enableThreshold;
    }

    public boolean isMemberLimitExceeded() {
        return memberLimitExceeded;
    }

    public void setMemberLimitExceeded(boolean memberLimitExceeded) {
        this.memberLimitExceeded = memberLimitExceeded;
    }

    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    /**
     * Appends to the list from Group's getDiscoveryInfos, so that list must be non-null and
     * modifiable or this call throws.
     */
    public void addDiscoveryInfo(DiscoveryInfo discoveryInfo) {
        getDiscoveryInfos().add(discoveryInfo);
    }
}
