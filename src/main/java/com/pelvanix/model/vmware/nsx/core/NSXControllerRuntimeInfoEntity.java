package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;

/**
 * What a store program receives: the NSXControllerDataEntity payload of an SDM, parsed into its vendor object, and
 * the NSXControllerRuntimeInfoData built from it.
 */
public class NSXControllerRuntimeInfoEntity extends BaseCoreEntity<NSXControllerDataEntity, NSXControllerRuntimeInfoData> {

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
