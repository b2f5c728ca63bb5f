package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The vCenter virtual device backing info object as the collector sends it, read from JSON. Its
 * "_typeName" names the vendor's backing type; a type with no class here is read as a plain backing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_typeName", defaultImpl = VirtualDeviceBackingInfo.class)
@JsonSubTypes({
    @JsonSubTypes.Type(VirtualDeviceFileBackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskFlatVer1BackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskFlatVer2BackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskRawDiskMappingVer1BackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskSeSparseBackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskSparseVer1BackingInfo.class),
    @JsonSubTypes.Type(VirtualDiskSparseVer2BackingInfo.class),
    @JsonSubTypes.Type(VirtualEthernetCardDistributedVirtualPortBackingInfo.class),
    @JsonSubTypes.Type(VirtualEthernetCardNetworkBackingInfo.class),
    @JsonSubTypes.Type(VirtualEthernetCardOpaqueNetworkBackingInfo.class)})
public class VirtualDeviceBackingInfo {
}
