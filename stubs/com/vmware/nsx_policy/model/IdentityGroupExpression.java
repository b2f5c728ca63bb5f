// Stand-in for com.vmware.nsx_policy.model.IdentityGroupExpression, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IdentityGroupExpression implements StaticStructure {

    private List<IdentityGroupInfo> identityGroups;

    public List<IdentityGroupInfo> getIdentityGroups() {
        return identityGroups;
    }

    public void setIdentityGroups(List<IdentityGroupInfo> identityGroups) {
        this.identityGroups = identityGroups;
    }
}
