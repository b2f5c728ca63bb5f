// Stand-in for com.vmware.nsx.model.HaVipConfig, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class HaVipConfig implements StaticStructure {

    private Boolean enabled;
    private List<VIPSubnet> haVipSubnets;
    private List<String> redundantUplinkPortIds;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<VIPSubnet> getHaVipSubnets() {
        return haVipSubnets;
    }

    public void setHaVipSubnets(List<VIPSubnet> haVipSubnets) {
        this.haVipSubnets = haVipSubnets;
    }

    public List<String> getRedundantUplinkPortIds() {
        return redundantUplinkPortIds;
    }

    public void setRedundantUplinkPortIds(List<String> redundantUplinkPortIds) {
        this.redundantUplinkPortIds = redundantUplinkPortIds;
    }
}
