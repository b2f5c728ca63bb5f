package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.vpn.IPSecVPNService;

/**
 * The canonical nsxtip sec vpn service as the programs store it in the config store.
 */
public class NSXTIPSecVPNService extends IPSecVPNService {
}
