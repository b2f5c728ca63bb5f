package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.LogicalSwitchEntity;

/**
 * What a store program receives: the LogicalSwitchEntity payload of an SDM, parsed into its vendor object, and
 * the VxlanLayer2ManagementDomain built from it.
 */
public class VxlanLayer2ManagementDomainEntity extends BaseCoreEntity<LogicalSwitchEntity, VxlanLayer2ManagementDomain> {

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid(getVendorObject().getEntityId(), getVendorObject().getManagerId());
    }

    /**
     * The entity type of the vendor object, e.g. "com.pelvanix.model.vmware.nsx.v4_0.VdnScopeEntity.inventory".
     */
    @Override
    public String getEntityType() {
        return "com.pelvanix.model.vmware.nsx.v4_0." + getVendorObjectClass().getSimpleName() + ".inventory";
    }
}
