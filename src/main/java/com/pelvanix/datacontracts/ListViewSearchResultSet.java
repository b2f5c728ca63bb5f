package com.pelvanix.datacontracts;

import java.util.List;

/**
 * One result set of a search for a list view: the search's status (with a message and its
 * parameters when it failed) and the grouped result.
 */
public class ListViewSearchResultSet {

    private String searchStatus;
    private String statusMessage;
    private List<String> statusParams;
    private GroupByUI groupBy;

    public void setSearchStatus(String status, String message, List<String> params) {
        this.searchStatus = status;
        this.statusMessage = message;
        this.statusParams = params;
    }

    public String getSearchStatus() {
        return searchStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public List<String> getStatusParams() {
        return statusParams;
    }

    public GroupByUI getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByUI groupBy) {
        this.groupBy = groupBy;
    }
}
