package com.pelvanix.model.core;

import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;

/**
 * An IP domain: a set of networks whose addresses are unique within it.
 */
public class Layer3Domain extends NsxFlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer3Domain.config";

    /** Guid of the domain that addresses belong to when no other domain claims them. */
    public static final String DEFAULT_DOMAIN = "default-layer3-domain";
    /** Guid of the domain that stands for addresses whose domain cannot be decided. */
    public static final String INVALID_DOMAIN = "invalid-layer3-domain";
    public static final String DEFAULT_DOMAIN_NAME = "Default";
    public static final String INVALID_DOMAIN_NAME = "Invalid";
}
