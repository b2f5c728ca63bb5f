/*
 * Entity that ties one pool Reference to a ratio and a priority label, each read and written field
 * by field.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: server pool info.
 */
public class ServerPoolInfo extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.ServerPoolInfo.config";
    /**
     * ratio is a plain int, so it reads 0 until set. priorityLabel and poolRef read null until
     * set.
     */
    private int ratio;
    private String priorityLabel;

    private Reference poolRef;

    public Reference getPoolRef() {
        return poolRef;
    }

    public void setPoolRef(Reference poolRef) {
        this.poolRef = poolRef;
    }

    public String getPriorityLabel() {
        return priorityLabel;
    }

    public void setPriorityLabel(String priorityLabel) {
        this.priorityLabel = priorityLabel;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }
}
