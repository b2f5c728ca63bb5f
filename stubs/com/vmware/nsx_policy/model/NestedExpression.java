// Stand-in for com.vmware.nsx_policy.model.NestedExpression, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

public class NestedExpression implements StaticStructure {

    private List<Structure> expressions;

    public List<Structure> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<Structure> expressions) {
        this.expressions = expressions;
    }
}
