package com.pelvanix.model.cisco.ucs.core;

import com.google.common.base.Joiner;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Cisco UCS vendor object as its store program receives it, with the canonical object built from it.
 */
public class UCSEntityModel extends BaseCoreEntity<UCSEntity, UCSEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cisco.ucs.core.UCSEntityModel.inventory";

    /**
     * The guid of the object: the manager id, the vendor entity type and the entity id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        UCSEntity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getManagerId(), vendorObject.getEntityType(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
