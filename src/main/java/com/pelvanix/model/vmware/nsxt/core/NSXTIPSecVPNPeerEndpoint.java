package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxtip sec vpn peer endpoint as the programs store it in the config store.
 */
public class NSXTIPSecVPNPeerEndpoint extends BaseDataEntity {
}
