package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNPeerEndpoint extends IPSecVPNPeerEndpoint {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNPeerEndpoint.config";
}
