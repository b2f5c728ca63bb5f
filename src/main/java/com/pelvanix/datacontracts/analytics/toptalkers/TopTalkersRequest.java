/*
 * Carries a top talkers query as a plain serializable bean, filled either by the ten-argument
 * constructor or by the no-arg constructor plus setters. Nothing here checks or derives a value,
 * and each getter returns exactly what was stored.
 */
package com.pelvanix.datacontracts.analytics.toptalkers;

import com.pelvanix.model.core.system.ModelKey;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A top talkers query: which flows (a flow document or query clause and a time clause), how to
 * group them, the time range in ms, how many groups to return, and which groups to keep.
 */
public class TopTalkersRequest implements Serializable {

    /**
     * Fixes the serial identity. The list and set are held by reference, so their runtime types
     * decide whether a whole request serializes.
     */
    private static final long serialVersionUID = 1L;

    private int customerId;
    private String flowDocumentId;
    /**
     * This is the time clause paired with flowDocumentId, which holds either a flow document id or
     * a query clause.
     */
    private String timeString;
    private List<String> groupByProperties;
    /**
     * offset and maxItemCount are stored unchecked, so zero or negative values pass through to
     * whatever reads them.
     */
    private int offset;
    private int maxItemCount;
    /**
     * start and end bound the range in milliseconds; nothing here requires start to come before
     * end.
     */
    private long start;
    private long end;
    /**
     * These groups only matter together with filterOp, which decides whether one or both ends of a
     * flow must fall in them. A null filterOp is stored as is.
     */
    private Set<ModelKey> allowedGroupMks;
    private FilterOp filterOp;

    /**
     * Leaves the ints and longs at 0 and every reference field null until the setters run.
     */
    public TopTalkersRequest() {
    }

    /**
     * Keeps groupByProperties and allowedGroupMks by reference, so later changes to those
     * collections show through the request.
     */
    public TopTalkersRequest(int customerId, String flowDocumentId, String timeString, List<String> groupByProperties,
                             int offset, int maxItemCount, long start, long end, Set<ModelKey> allowedGroupMks,
                             FilterOp filterOp) {
        this.customerId = customerId;
        this.flowDocumentId = flowDocumentId;
        this.timeString = timeString;
        this.groupByProperties = groupByProperties;
        this.offset = offset;
        this.maxItemCount = maxItemCount;
        this.start = start;
        this.end = end;
        this.allowedGroupMks = allowedGroupMks;
        this.filterOp = filterOp;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getFlowDocumentId() {
        return flowDocumentId;
    }

    public void setFlowDocumentId(String flowDocumentId) {
        this.flowDocumentId = flowDocumentId;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public List<String> getGroupByProperties() {
        return groupByProperties;
    }

    public void setGroupByProperties(List<String> groupByProperties) {
        this.groupByProperties = groupByProperties;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public Set<ModelKey> getAllowedGroupMks() {
        return allowedGroupMks;
    }

    public void setAllowedGroupMks(Set<ModelKey> allowedGroupMks) {
        this.allowedGroupMks = allowedGroupMks;
    }

    public FilterOp getFilterOp() {
        return filterOp;
    }

    public void setFilterOp(FilterOp filterOp) {
        this.filterOp = filterOp;
    }

}
