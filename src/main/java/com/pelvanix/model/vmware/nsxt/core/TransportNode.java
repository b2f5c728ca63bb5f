package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical transport node as the programs store it in the config store.
 */
public class TransportNode extends BaseDataEntity {
}
