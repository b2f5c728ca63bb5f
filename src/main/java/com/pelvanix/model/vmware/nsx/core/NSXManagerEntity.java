package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * What a store program receives: the NSXManager payload of an SDM, parsed into its vendor object, and
 * the NSXManager built from it.
 */
public class NSXManagerEntity extends BaseCoreEntity<com.pelvanix.model.vmware.nsx.v4_0.NSXManager, NSXManager> {

    /**
     * The guid of a manager is its host name.
     */
    @Override
    public String getObjectGuid() {
        return CommonUtils.extractHostname(getVendorObject().getManagerId());
    }

    /**
     * The entity type of the vendor object, e.g. "com.pelvanix.model.vmware.nsx.v4_0.NSXManager.inventory".
     */
    @Override
    public String getEntityType() {
        return "com.pelvanix.model.vmware.nsx.v4_0.NSXManager.inventory";
    }
}
