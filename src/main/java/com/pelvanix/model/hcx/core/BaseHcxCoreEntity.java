package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;

/**
 * What a store program receives: the HcxBaseEntity payload of an SDM, parsed into its vendor object, and
 * the BaseDataEntity built from it.
 */
public class BaseHcxCoreEntity extends BaseCoreEntity<HcxBaseEntity, BaseDataEntity> {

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
