package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.common.utils.CommonUtils;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerClusterDataEntity;

/**
 * What a store program receives: the NSXControllerClusterDataEntity payload of an SDM, parsed into its vendor object, and
 * the BaseDataEntity built from it.
 */
public class NSXControllerClusterEntity extends BaseCoreEntity<NSXControllerClusterDataEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.vmware.nsx.v4_0.NSXControllerClusterDataEntity.inventory";

    /**
     * The guid of the canonical object: an NSX manager has one controller cluster, known by the
     * manager (the guid the controller programs look its controllers up under).
     */
    @Override
    public String getObjectGuid() {
        return NSXControllerCluster.getControllerClusterGuid(CommonUtils.extractHostname(getVendorObject().getManagerId()));
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
