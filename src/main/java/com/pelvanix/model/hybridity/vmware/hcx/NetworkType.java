package com.pelvanix.model.hybridity.vmware.hcx;

public enum NetworkType {
    dvpg,
    NsxtSegment,
    VirtualWire;
}
