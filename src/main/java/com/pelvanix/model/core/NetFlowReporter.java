/*
 * Stores one flow reporter entity and the kind of flow it reports, chosen from a nested enum.
 */
package com.pelvanix.model.core;

/**
 * Entity: net flow reporter.
 */
public class NetFlowReporter extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NetFlowReporter.config";

    private NetFlowReporter.PhysicalFlowType flowType;

    public NetFlowReporter.PhysicalFlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(NetFlowReporter.PhysicalFlowType flowType) {
        this.flowType = flowType;
    }

    /**
     * Holds one constant, so flowType is either that value or null.
     */
    public enum PhysicalFlowType {
        FLOW_TYPE_SFLOW;

    }
}
