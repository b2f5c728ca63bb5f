package com.pelvanix.model.vmware.nsx.core;

/**
 * What a store program receives: the SecurityTagEntity payload of an SDM, parsed into its vendor object, and
 * the SecurityTag built from it.
 */
public class SecurityTagEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity, com.pelvanix.model.core.SecurityTag> {
}
