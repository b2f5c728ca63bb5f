package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical service instance profile as the programs store it in the config store.
 */
public class ServiceInstanceProfile extends BaseDataEntity {
}
