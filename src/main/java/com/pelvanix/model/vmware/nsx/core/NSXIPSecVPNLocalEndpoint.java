package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint;

/**
 * The canonical nsxip sec vpn local endpoint as the programs store it in the config store.
 */
public class NSXIPSecVPNLocalEndpoint extends IPSecVPNLocalEndpoint {
}
