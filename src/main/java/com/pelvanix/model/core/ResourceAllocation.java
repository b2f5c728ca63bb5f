/*
 * Resource allocation settings kept as a plain bean. Reservation, limit and overhead limit are
 * strings that are not parsed here, and shares is an int that defaults to 0.
 */
package com.pelvanix.model.core;

/**
 * A resource allocation, as part of the model.
 */
public class ResourceAllocation {
    private String reservation;
    private String overheadLimit;
    private String limit;
    /**
     * Defaults to 0 until set, so an allocation never given shares reads as 0.
     */
    private int shares;

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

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
}
