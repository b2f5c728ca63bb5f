package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical cluster node as the programs store it in the config store.
 */
public class ClusterNode extends BaseDataEntity {
}
