package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxt named team policy as the programs store it in the config store.
 */
public class NSXTNamedTeamPolicy extends BaseDataEntity {
}
