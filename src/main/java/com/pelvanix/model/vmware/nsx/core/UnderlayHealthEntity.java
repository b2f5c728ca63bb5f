package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.underlay.UnderlayHealthDP;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * What a store program receives: the UnderlayHealthDP payload of an SDM, parsed into its vendor object, and
 * the NSXManagerRuntime built from it.
 */
public class UnderlayHealthEntity extends BaseCoreEntity<UnderlayHealthDP, NSXManagerRuntime> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.underlay.UnderlayHealthDP.inventory";

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid("UNDERLAY_HEALTH", CommonUtils.extractHostname(getVendorObject().getManagerId()));
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
