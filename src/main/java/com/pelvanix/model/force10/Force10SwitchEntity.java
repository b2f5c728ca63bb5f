package com.pelvanix.model.force10;

import com.google.common.base.Joiner;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Dell Force10 vendor object as its store program receives it, with the canonical object built from it.
 */
public class Force10SwitchEntity extends BaseCoreEntity<Force10Entity, CiscoL3SwitchEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.force10.Force10SwitchEntity.inventory";

    /**
     * The guid of the object: the manager id, the vendor entity type and the entity id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        Force10Entity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getManagerId(), vendorObject.getEntityType(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
