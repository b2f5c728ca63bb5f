package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.MacAddressTable;

public class GDMacAddressTableCoreEntity extends BaseGDCoreEntity<MacAddressTable> {
}
