// Stand-in for com.vmware.nsx_policy.model.ExternalIDExpression, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class ExternalIDExpression implements StaticStructure {

    private String memberType;
    private List<String> externalIds;

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    public void setExternalIds(List<String> externalIds) {
        this.externalIds = externalIds;
    }
}
