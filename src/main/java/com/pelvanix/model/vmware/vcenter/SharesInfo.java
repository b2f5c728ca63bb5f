package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter shares info object as the collector sends it, read from JSON.
 */
public class SharesInfo {
    private String shares;

    public String getShares() {
        return shares;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }
}
