// Stand-in for com.vmware.nsx_policy.model.ConjunctionOperator, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;

public class ConjunctionOperator implements StaticStructure {

    private String conjunctionOperator;

    public String getConjunctionOperator() {
        return conjunctionOperator;
    }

    public void setConjunctionOperator(String conjunctionOperator) {
        this.conjunctionOperator = conjunctionOperator;
    }
}
