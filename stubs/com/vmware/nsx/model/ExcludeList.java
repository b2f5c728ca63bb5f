// Stand-in for com.vmware.nsx.model.ExcludeList, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class ExcludeList implements StaticStructure {

    private List<ResourceReference> members;

    public List<ResourceReference> getMembers() {
        return members;
    }

    public void setMembers(List<ResourceReference> members) {
        this.members = members;
    }
}
