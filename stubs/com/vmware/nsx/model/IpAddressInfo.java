// Stand-in for com.vmware.nsx.model.IpAddressInfo, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IpAddressInfo implements StaticStructure {

    private List<String> ipAddresses;

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }
}
