package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter distributed virtual switch host member pnic backing object as the collector sends it, read from JSON.
 */
public class DistributedVirtualSwitchHostMemberPnicBacking extends DistributedVirtualSwitchHostMemberBacking {
    private List<DistributedVirtualSwitchHostMemberPnicSpec> pnicSpec = new ArrayList<>();

    public List<DistributedVirtualSwitchHostMemberPnicSpec> getPnicSpec() {
        return pnicSpec;
    }

    public void setPnicSpec(List<DistributedVirtualSwitchHostMemberPnicSpec> pnicSpec) {
        this.pnicSpec = pnicSpec;
    }
}
