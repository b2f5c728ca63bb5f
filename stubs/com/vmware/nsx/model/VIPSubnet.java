// Stand-in for com.vmware.nsx.model.VIPSubnet, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class VIPSubnet implements StaticStructure {

    private List<String> activeVipAddresses;
    private Long prefixLength;

    public List<String> getActiveVipAddresses() {
        return activeVipAddresses;
    }

    public void setActiveVipAddresses(List<String> activeVipAddresses) {
        this.activeVipAddresses = activeVipAddresses;
    }

    public Long getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(Long prefixLength) {
        this.prefixLength = prefixLength;
    }
}
