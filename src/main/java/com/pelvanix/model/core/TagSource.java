package com.pelvanix.model.core;

/**
 * Where a tag of an entity comes from.
 */
public enum TagSource {
    AWS,
    AZURE,
    KUBERNETES,
    NSXT,
    SDWAN,
    VC_CUSTOM_ATTRIBUTES,
    VC_TAGS
}
