package com.pelvanix.model.hybridity.vmware.hcx;

/**
 * The network type values the programs name.
 */
public enum NetworkType {
    dvpg,
    NsxtSegment,
    VirtualWire,
    virtualNetwork;
}
