// Stand-in for com.vmware.nsx.model.NSGroupComplexExpression, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

public class NSGroupComplexExpression implements StaticStructure {

    private String resourceType;
    private List<Structure> expressions;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<Structure> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<Structure> expressions) {
        this.expressions = expressions;
    }
}
