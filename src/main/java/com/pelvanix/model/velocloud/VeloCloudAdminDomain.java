package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.sdwan.SDWanAdminDomain;

/**
 * The address domain of an SD-WAN enterprise segment, as the flow programs read it: the SD-WAN
 * programs write these objects as {@link SDWanAdminDomain}s.
 */
public class VeloCloudAdminDomain extends SDWanAdminDomain {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudAdminDomain.config";
}
