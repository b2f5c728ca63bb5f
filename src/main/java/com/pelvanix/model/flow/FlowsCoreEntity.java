package com.pelvanix.model.flow;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlowsData;
import com.pelvanix.model.flow.base.Flows;

/**
 * A batch of flows as a collector sends it in an SDM payload.
 */
public class FlowsCoreEntity extends BaseCoreEntity<Flows, FlowsData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.flow.base.Flows";

    /** @return "Flows:" and the id of the collector that sent the batch */
    @Override
    public String getObjectGuid() {
        return "Flows:" + getVendorObject().getCollectorId();
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
