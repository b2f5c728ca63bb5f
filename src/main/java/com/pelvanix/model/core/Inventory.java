package com.pelvanix.model.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.InventoryEntity;

/**
 * What a store program receives: a manager's inventory of one type (the ids of its members) as the
 * collector reports it in an SDM payload, and the manager's inventory built from it.
 */
public class Inventory extends BaseCoreEntity<InventoryEntity, InventoryData> {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Inventory.inventory";

    /** The guid of the manager's inventory of the type, the manager named by its host name. */
    @Override
    public String getObjectGuid() {
        return ModelUtils.getInventoryGuid(getVendorObject().getType(),
                CommonUtils.extractHostname(getVendorObject().getManagerId()));
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
