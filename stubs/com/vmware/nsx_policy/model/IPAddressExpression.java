// Stand-in for com.vmware.nsx_policy.model.IPAddressExpression, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IPAddressExpression implements StaticStructure {

    private List<String> ipAddresses;

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }
}
