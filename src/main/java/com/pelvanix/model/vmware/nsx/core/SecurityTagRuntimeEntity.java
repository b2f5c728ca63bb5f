package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTagMemberBasicInfoListEntity;

public class SecurityTagRuntimeEntity extends BaseNsxEntity<SecurityTagMemberBasicInfoListEntity, SecurityTagRuntime> {
}
