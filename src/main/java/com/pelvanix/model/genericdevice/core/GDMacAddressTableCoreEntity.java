package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.MacAddressTable;

/**
 * A generic network device vendor object as its store program receives it, with the canonical object built from it.
 */
public class GDMacAddressTableCoreEntity extends BaseGDCoreEntity<MacAddressTable> {
}
