package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBDevice;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

public class GDLBDeviceCoreEntity extends BaseGDCoreEntity<LBDevice> {
}
