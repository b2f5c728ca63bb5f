package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.FlowContext;

/**
 * The address domain of an SD-WAN enterprise segment.
 */
public class VeloCloudAdminDomain extends FlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudAdminDomain.config";
}
