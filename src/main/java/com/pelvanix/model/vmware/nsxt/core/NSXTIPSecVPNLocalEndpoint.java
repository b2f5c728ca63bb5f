package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint;

/**
 * The canonical nsxtip sec vpn local endpoint as the programs store it in the config store.
 */
public class NSXTIPSecVPNLocalEndpoint extends IPSecVPNLocalEndpoint {
}
