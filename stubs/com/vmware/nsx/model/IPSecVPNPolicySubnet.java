// Stand-in for com.vmware.nsx.model.IPSecVPNPolicySubnet, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class IPSecVPNPolicySubnet implements StaticStructure {

    private String subnet;

    public String getSubnet() {
        return subnet;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }
}
