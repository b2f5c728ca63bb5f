/*
 * Holds resource allocation settings: limit, overhead limit and reservation as strings, plus the
 * shares object. It stores them with no conversion.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter resource allocation info object as the collector sends it, read from JSON.
 */
public class ResourceAllocationInfo {
    /**
     * Kept as a String, as are overheadLimit and reservation, so a caller must parse them before
     * doing arithmetic; nothing here parses them.
     */
    private String limit;
    private String overheadLimit;
    private String reservation;
    private SharesInfo shares;

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getOverheadLimit() {
        return overheadLimit;
    }

    public void setOverheadLimit(String overheadLimit) {
        this.overheadLimit = overheadLimit;
    }

    public String getReservation() {
        return reservation;
    }

    public void setReservation(String reservation) {
        this.reservation = reservation;
    }

    public SharesInfo getShares() {
        return shares;
    }

    public void setShares(SharesInfo shares) {
        this.shares = shares;
    }
}
