// Stand-in for com.vmware.nsx.model.NSGroupSimpleExpression, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class NSGroupSimpleExpression implements StaticStructure {

    private String targetType;
    private String targetProperty;
    private String op;
    private String value;

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTargetProperty() {
        return targetProperty;
    }

    public void setTargetProperty(String targetProperty) {
        this.targetProperty = targetProperty;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
