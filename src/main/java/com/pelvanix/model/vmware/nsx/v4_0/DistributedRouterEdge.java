/*
 * Stores one distributed router edge: its status strings, VM version, HA index and flags, plus
 * three nested parts. These are the appliances, the interfaces and the Features set that says
 * which services run on it. DistributedRouterEdgeEntity is NSXEntity typed with this class. The
 * flags are boxed Booleans and the indexes boxed Integers, so each stays null until set.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical distributed router edge as the programs store it in the config store.
 */
public class DistributedRouterEdge extends BaseDataEntity {
    /**
     * Null rather than 0 when unset, so check for null before using it as an int, since unboxing a
     * null Integer throws NullPointerException.
     */
    private Integer activeVseHaIndex;
    private Appliances appliances;
    private Integer edgeAssistId;
    private String edgeStatus;
    private Boolean edgeSummaryApiSuccess;
    private String edgeVmVersion;
    /**
     * Holds the per-service switches. To read a service's state, call getFeatures() and then the
     * matching getter, checking each step for null.
     */
    private Features features;
    private Interfaces interfaces;
    private Boolean isUniversal;
    private Boolean splitBrain;
    private String status;

    public Integer getActiveVseHaIndex() {
        return activeVseHaIndex;
    }

    public void setActiveVseHaIndex(Integer activeVseHaIndex) {
        this.activeVseHaIndex = activeVseHaIndex;
    }

    public Appliances getAppliances() {
        return appliances;
    }

    public void setAppliances(Appliances appliances) {
        this.appliances = appliances;
    }

    public Integer getEdgeAssistId() {
        return edgeAssistId;
    }

    public void setEdgeAssistId(Integer edgeAssistId) {
        this.edgeAssistId = edgeAssistId;
    }

    public String getEdgeStatus() {
        return edgeStatus;
    }

    public void setEdgeStatus(String edgeStatus) {
        this.edgeStatus = edgeStatus;
    }

    /**
     * Named with "is" yet returns a boxed Boolean, so the result can be null. Write
     * Boolean.TRUE.equals(isEdgeSummaryApiSuccess()) rather than using it directly in a condition.
     */
    public Boolean isEdgeSummaryApiSuccess() {
        return edgeSummaryApiSuccess;
    }

    public void setEdgeSummaryApiSuccess(Boolean edgeSummaryApiSuccess) {
        this.edgeSummaryApiSuccess = edgeSummaryApiSuccess;
    }

    public String getEdgeVmVersion() {
        return edgeVmVersion;
    }

    public void setEdgeVmVersion(String edgeVmVersion) {
        this.edgeVmVersion = edgeVmVersion;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public Interfaces getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Interfaces interfaces) {
        this.interfaces = interfaces;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public Boolean isSplitBrain() {
        return splitBrain;
    }

    public void setSplitBrain(Boolean splitBrain) {
        this.splitBrain = splitBrain;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
