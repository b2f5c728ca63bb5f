package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTagMemberBasicInfoListEntity;

/**
 * What a store program receives: the SecurityTagMemberBasicInfoListEntity payload of an SDM, parsed into its vendor object, and
 * the SecurityTagRuntime built from it.
 */
public class SecurityTagRuntimeEntity extends BaseNsxEntity<SecurityTagMemberBasicInfoListEntity, SecurityTagRuntime> {
}
