// Stand-in for com.vmware.nsx_policy.model.SegmentDhcpV4Config, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;

public class SegmentDhcpV4Config implements StaticStructure {
}
