// Stand-in for com.vmware.nsx_policy.model.Service, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

public class Service implements StaticStructure {

    private String id;
    private String displayName;
    private List<Structure> serviceEntries;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Structure> getServiceEntries() {
        return serviceEntries;
    }

    public void setServiceEntries(List<Structure> serviceEntries) {
        this.serviceEntries = serviceEntries;
    }
}
