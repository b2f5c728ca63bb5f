package com.pelvanix.model.core;

/**
 * A resource allocation, as part of the model.
 */
public class ResourceAllocation {
    private String shares;

    public String getShares() {
        return shares;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }
}
