package com.pelvanix.model.cisco.ucs.core;

import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Cisco UCS vendor object as its store program receives it, with the canonical object built from it.
 */
public class UCSEntityModel extends BaseCoreEntity<UCSEntity, UCSEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cisco.ucs.core.UCSEntityModel.inventory";

    /**
     * The guid of the object: the switch guid of its entity id within the manager, so that the
     * mappers' lookups by id (CiscoUtils.getObjectGuid) find it.
     */
    @Override
    public String getObjectGuid() {
        UCSEntity vendorObject = getVendorObject();
        return CiscoUtils.getObjectGuid(vendorObject.getManagerId(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
