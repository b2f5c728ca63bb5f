// Stand-in for com.vmware.nsx_policy.model.IdentityGroupInfo, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;

public class IdentityGroupInfo implements StaticStructure {

    private String distinguishedName;
    private String domainBaseDistinguishedName;
    private String sid;

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getDomainBaseDistinguishedName() {
        return domainBaseDistinguishedName;
    }

    public void setDomainBaseDistinguishedName(String domainBaseDistinguishedName) {
        this.domainBaseDistinguishedName = domainBaseDistinguishedName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
