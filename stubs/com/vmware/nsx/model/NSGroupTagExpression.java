// Stand-in for com.vmware.nsx.model.NSGroupTagExpression, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class NSGroupTagExpression implements StaticStructure {

    private String targetType;
    private String tagOp;
    private String tag;
    private String scopeOp;
    private String scope;

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTagOp() {
        return tagOp;
    }

    public void setTagOp(String tagOp) {
        this.tagOp = tagOp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getScopeOp() {
        return scopeOp;
    }

    public void setScopeOp(String scopeOp) {
        this.scopeOp = scopeOp;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
