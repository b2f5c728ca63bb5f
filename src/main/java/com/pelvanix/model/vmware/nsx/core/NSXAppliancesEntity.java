package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.NSXAppliancesProto;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * What a store program receives: the NSXAppliancesProto payload of an SDM, parsed into its vendor object, and
 * the BaseDataEntity built from it.
 */
public class NSXAppliancesEntity extends BaseCoreEntity<NSXAppliancesProto, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXAppliancesProto.inventory";

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid("NSX_APPLIANCES", CommonUtils.extractHostname(getVendorObject().getManagerid()));
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
