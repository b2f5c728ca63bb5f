package com.pelvanix.datacontracts.plan.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.List;
import java.util.Set;

/**
 * A request for a planning graph (segmentation, application topology, flow to rule ...): the
 * scope (a model key string), the time range in ms, how to group, and the flows to use.
 */
public class GraphRequest {

    private String scopeId;
    private Long start;
    private Long end;
    private ObjectType groupType;
    private GraphIdentifier.GraphType graphType;
    private String fetchFlowsDocumentId;
    private Set<String> otherKeys;
    private List<String> tagKeys;
    private String progressRequestId;

    public String getScopeId() {
        return scopeId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public ObjectType getGroupType() {
        return groupType;
    }

    public void setGroupType(ObjectType groupType) {
        this.groupType = groupType;
    }

    public GraphIdentifier.GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphIdentifier.GraphType graphType) {
        this.graphType = graphType;
    }

    public String getFetchFlowsDocumentId() {
        return fetchFlowsDocumentId;
    }

    public void setFetchFlowsDocumentId(String fetchFlowsDocumentId) {
        this.fetchFlowsDocumentId = fetchFlowsDocumentId;
    }

    public Set<String> getOtherKeys() {
        return otherKeys;
    }

    public void setOtherKeys(Set<String> otherKeys) {
        this.otherKeys = otherKeys;
    }

    public List<String> getTagKeys() {
        return tagKeys;
    }

    public void setTagKeys(List<String> tagKeys) {
        this.tagKeys = tagKeys;
    }

    public String getProgressRequestId() {
        return progressRequestId;
    }

    public void setProgressRequestId(String progressRequestId) {
        this.progressRequestId = progressRequestId;
    }

    /**
     * Whether the scope is a set of flows itself (its model key is of FLOW_INFO), rather than
     * entities whose flows are meant.
     */
    public boolean isFlowScope() {
        return scopeId != null && ModelKey.create(scopeId).getObjectType() == ObjectType.FLOW_INFO.getNumber();
    }

    /**
     * Checks that the request can be computed: a scope and a time range whose start is not after
     * its end.
     *
     * @throws NullPointerException or IllegalArgumentException naming what is wrong
     */
    public void validate() {
        Preconditions.checkNotNull(scopeId, "scopeId");
        Preconditions.checkNotNull(start, "start");
        Preconditions.checkNotNull(end, "end");
        Preconditions.checkArgument(start <= end, "start %s after end %s", start, end);
    }
}
