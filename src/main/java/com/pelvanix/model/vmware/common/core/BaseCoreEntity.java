package com.pelvanix.model.vmware.common.core;

import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * What a store program receives: the BaseEntity payload of an SDM, parsed into its vendor object, and
 * the BaseDataEntity built from it.
 */
public class BaseCoreEntity extends com.pelvanix.model.core.BaseCoreEntity<BaseEntity, BaseDataEntity> {

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid(getVendorObject().getEntityId(), getVendorObject().getManagerId());
    }

    /**
     * The entity type the collector gave the vendor object.
     */
    @Override
    public String getEntityType() {
        return getVendorObject().getEntityType();
    }
}
