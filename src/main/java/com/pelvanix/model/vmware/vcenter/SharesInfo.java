package com.pelvanix.model.vmware.vcenter;

public class SharesInfo {
    private String shares;

    public String getShares() {
        return shares;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }
}
