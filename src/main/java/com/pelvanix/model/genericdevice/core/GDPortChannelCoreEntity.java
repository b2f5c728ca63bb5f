package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.PortChannel;

public class GDPortChannelCoreEntity extends BaseGDCoreEntity<PortChannel> {
}
