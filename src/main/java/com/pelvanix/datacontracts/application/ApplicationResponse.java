/*
 * Holds one page of applications with two counts, all set once by the constructor and read only
 * through getters.
 */
package com.pelvanix.datacontracts.application;

import com.pelvanix.datacontracts.plan.application.Application;
import java.util.List;

/**
 * A page of applications with the total count and how many of them changed.
 */
public class ApplicationResponse {

    /**
     * Stored apart from applicationList, so nothing ties it to the size of the page returned.
     */
    private int totalAppCount;
    private List<Application> applicationList;
    private int updatedAppCount;

    public ApplicationResponse(int totalAppCount, List<Application> applicationList, int updatedAppCount) {
        this.totalAppCount = totalAppCount;
        this.applicationList = applicationList;
        this.updatedAppCount = updatedAppCount;
    }

    public int getTotalAppCount() {
        return totalAppCount;
    }

    public List<Application> getApplicationList() {
        return applicationList;
    }

    public int getUpdatedAppCount() {
        return updatedAppCount;
    }

}
