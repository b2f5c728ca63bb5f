// Stand-in for com.vmware.nsx.model.LbPoolStatus, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class LbPoolStatus implements StaticStructure {

    private String poolId;
    private String status;
    private List<LbPoolMemberStatus> members;

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<LbPoolMemberStatus> getMembers() {
        return members;
    }

    public void setMembers(List<LbPoolMemberStatus> members) {
        this.members = members;
    }
}
