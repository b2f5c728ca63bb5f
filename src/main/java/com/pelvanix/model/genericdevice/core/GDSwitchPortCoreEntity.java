package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.SwitchPort;

public class GDSwitchPortCoreEntity extends BaseGDCoreEntity<SwitchPort> {
}
