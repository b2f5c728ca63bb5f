package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNLocalEndpoint extends IPSecVPNLocalEndpoint {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNLocalEndpoint.config";
}
