package com.pelvanix.model.firewall;

import java.util.ArrayList;
import java.util.List;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class DynamicGroupMapping {
    private String anyScope;
    private List<Ref> membersList = new ArrayList<>();
    private Ref scope;

    public String getAnyScope() {
        return anyScope;
    }

    public void setAnyScope(String anyScope) {
        this.anyScope = anyScope;
    }

    public List<Ref> getMembersList() {
        return membersList;
    }

    public void setMembersList(List<Ref> membersList) {
        this.membersList = membersList;
    }

    public Ref getScope() {
        return scope;
    }

    public void setScope(Ref scope) {
        this.scope = scope;
    }
}
