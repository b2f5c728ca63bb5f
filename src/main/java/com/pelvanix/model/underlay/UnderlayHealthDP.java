package com.pelvanix.model.underlay;

/**
 * The underlay health a manager reports: the ping results between its VTEPs.
 */
public class UnderlayHealthDP {

    private String managerId;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
