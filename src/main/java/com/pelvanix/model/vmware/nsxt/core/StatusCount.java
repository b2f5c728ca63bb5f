/*
 * Tallies one kind of connection for a transport node: how many are up, down and degraded, plus a
 * status string.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical status count as the programs store it in the config store.
 */
public class StatusCount extends BaseDataEntity {
    /**
     * The counts are boxed Integers that start null, so a missing count stays null rather than 0,
     * and unboxing it into an int without a check throws NullPointerException.
     */
    private Integer degradedCount;
    private Integer downCount;
    private String status;
    private Integer upCount;

    public Integer getDegradedCount() {
        return degradedCount;
    }

    public void setDegradedCount(Integer degradedCount) {
        this.degradedCount = degradedCount;
    }

    public Integer getDownCount() {
        return downCount;
    }

    public void setDownCount(Integer downCount) {
        this.downCount = downCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getUpCount() {
        return upCount;
    }

    public void setUpCount(Integer upCount) {
        this.upCount = upCount;
    }
}
