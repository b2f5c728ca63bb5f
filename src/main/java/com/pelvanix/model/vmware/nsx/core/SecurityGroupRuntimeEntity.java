package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupTranslationEntity;

/**
 * What a store program receives: the SecurityGroupTranslationEntity payload of an SDM, parsed into its vendor object, and
 * the BaseDataEntity built from it.
 */
public class SecurityGroupRuntimeEntity extends BaseCoreEntity<SecurityGroupTranslationEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupTranslationEntity.inventory";

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid(getVendorObject().getEntityId(), getVendorObject().getManagerId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
