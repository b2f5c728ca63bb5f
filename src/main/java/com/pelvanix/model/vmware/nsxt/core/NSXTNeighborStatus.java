/*
 * Records the link from a source RTEP to a destination RTEP. It holds References to both RTEPs and
 * the destination site, the destination IP as a string and the connection state as a string, all
 * plain properties that stay null until set.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsxt neighbor status as the programs store it in the config store.
 */
public class NSXTNeighborStatus extends BaseDataEntity {
    /**
     * A bare string kept beside the destination RTEP Reference, so the address can be read without
     * resolving that Reference.
     */
    private String destinationIp;
    private Reference destinationRTEP;
    private Reference destinationSite;
    /**
     * Stored as given, with no enum mapping or validation.
     */
    private String connectionState;
    private Reference sourceRTEP;

    public String getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public Reference getDestinationRTEP() {
        return destinationRTEP;
    }

    public void setDestinationRTEP(Reference destinationRTEP) {
        this.destinationRTEP = destinationRTEP;
    }

    public Reference getDestinationSite() {
        return destinationSite;
    }

    public void setDestinationSite(Reference destinationSite) {
        this.destinationSite = destinationSite;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public Reference getSourceRTEP() {
        return sourceRTEP;
    }

    public void setSourceRTEP(Reference sourceRTEP) {
        this.sourceRTEP = sourceRTEP;
    }
}
