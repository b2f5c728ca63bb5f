// Stand-in for com.vmware.nsx.model.LogicalRouterConfig, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class LogicalRouterConfig implements StaticStructure {

    private List<HaVipConfig> haVipConfigs;

    public List<HaVipConfig> getHaVipConfigs() {
        return haVipConfigs;
    }

    public void setHaVipConfigs(List<HaVipConfig> haVipConfigs) {
        this.haVipConfigs = haVipConfigs;
    }
}
