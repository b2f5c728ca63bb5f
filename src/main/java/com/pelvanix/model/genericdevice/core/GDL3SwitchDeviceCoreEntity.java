package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.L3SwitchDevice;

public class GDL3SwitchDeviceCoreEntity extends BaseGDCoreEntity<L3SwitchDevice> {
}
