package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.FlowContext;

/**
 * The address domain of an SD-WAN enterprise segment.
 */
public class VeloCloudAdminDomain extends FlowContext<EipBasedFlowLookupTable> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudAdminDomain.config";

    /** The SD-WAN edge whose segment this domain is. */
    private Reference sdwanEdge;

    public Reference getSdwanEdge() {
        return sdwanEdge;
    }

    public void setSdwanEdge(Reference sdwanEdge) {
        this.sdwanEdge = sdwanEdge;
    }
}
