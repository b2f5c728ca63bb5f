package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.vpn.IPSecVPNService;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNService extends IPSecVPNService {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNService.config";
}
