package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * What a store program receives: the VCManager payload of an SDM, parsed into its vendor object, and
 * the VCManager built from it.
 */
public class VcManagerEntity extends BaseCoreEntity<com.pelvanix.model.vmware.vcenter.VCManager, VCManager> {

    /**
     * The guid of a manager is its host name.
     */
    @Override
    public String getObjectGuid() {
        return CommonUtils.extractHostname(getVendorObject().getManagerId());
    }

    /**
     * The entity type of the vendor object, e.g. "com.pelvanix.model.vmware.vcenter.VCManager.inventory".
     */
    @Override
    public String getEntityType() {
        return "com.pelvanix.model.vmware.vcenter.VCManager.inventory";
    }
}
