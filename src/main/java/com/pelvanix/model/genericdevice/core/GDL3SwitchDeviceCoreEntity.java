package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.L3SwitchDevice;

/**
 * A generic network device vendor object as its store program receives it, with the canonical object built from it.
 */
public class GDL3SwitchDeviceCoreEntity extends BaseGDCoreEntity<L3SwitchDevice> {
}
