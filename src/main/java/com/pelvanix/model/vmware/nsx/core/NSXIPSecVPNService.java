package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.vpn.IPSecVPNService;

/**
 * The canonical nsxip sec vpn service as the programs store it in the config store.
 */
public class NSXIPSecVPNService extends IPSecVPNService {
}
