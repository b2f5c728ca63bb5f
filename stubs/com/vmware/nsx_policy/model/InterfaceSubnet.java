// Stand-in for com.vmware.nsx_policy.model.InterfaceSubnet, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class InterfaceSubnet implements StaticStructure {

    private List<String> ipAddresses;
    private Long prefixLen;

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Long getPrefixLen() {
        return prefixLen;
    }

    public void setPrefixLen(Long prefixLen) {
        this.prefixLen = prefixLen;
    }
}
