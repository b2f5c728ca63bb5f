package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The vCenter distributed virtual switch host member backing object as the collector sends it, read from JSON. Its
 * "_typeName" names the vendor's backing type; a type with no class here is read as a plain backing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_typeName", defaultImpl = DistributedVirtualSwitchHostMemberBacking.class)
@JsonSubTypes({@JsonSubTypes.Type(DistributedVirtualSwitchHostMemberPnicBacking.class)})
public class DistributedVirtualSwitchHostMemberBacking {
}
