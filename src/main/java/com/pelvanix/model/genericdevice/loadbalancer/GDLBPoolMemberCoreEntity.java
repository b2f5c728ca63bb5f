package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBPoolMember;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

public class GDLBPoolMemberCoreEntity extends BaseGDCoreEntity<LBPoolMember> {
}
