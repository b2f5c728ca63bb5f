/*
 * Entity recording one service engine's part in a virtual server: a Reference to the engine plus
 * its standby, connected and primary flags. NSXALBVirtualServer keeps a list of these in its
 * seList.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: service engine state info.
 */
public class ServiceEngineStateInfo extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.ServiceEngineStateInfo.config";
    private boolean isStandBy;
    private boolean isConnected;

    /**
     * isStandBy and isConnected are primitives that default to false. isPrimary is a boxed Boolean
     * that stays null until set, so code that unboxes it must check for null first.
     */
    private Boolean isPrimary;
    private Reference seRef;

    public Boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public Reference getSeRef() {
        return seRef;
    }

    public void setSeRef(Reference seRef) {
        this.seRef = seRef;
    }

    public boolean isIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isIsStandBy() {
        return isStandBy;
    }

    public void setIsStandBy(boolean isStandBy) {
        this.isStandBy = isStandBy;
    }
}
