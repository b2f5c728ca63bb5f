package com.pelvanix.model.force10;

import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Dell Force10 vendor object as its store program receives it, with the canonical object built from it.
 */
public class Force10SwitchEntity extends BaseCoreEntity<Force10Entity, CiscoL3SwitchEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.force10.Force10SwitchEntity.inventory";

    /**
     * The guid of the object: the switch guid of its entity id within the manager, so that the
     * mappers' lookups by id (CiscoUtils.getObjectGuid) find it.
     */
    @Override
    public String getObjectGuid() {
        Force10Entity vendorObject = getVendorObject();
        return CiscoUtils.getObjectGuid(vendorObject.getManagerId(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
