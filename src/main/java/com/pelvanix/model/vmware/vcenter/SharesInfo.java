package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter shares info object as the collector sends it, read from JSON.
 */
public class SharesInfo {
    private int shares;

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }
}
