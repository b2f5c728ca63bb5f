package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX application group (a group of services) as the collector sends it, read from JSON.
 */
public class ApplicationGroup {
    private String objectId;
    private String name;
    private Boolean isUniversal;
    private List<Member> member = new ArrayList<>();

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return whether the group is a universal one that a primary manager shares; null when not reported */
    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    /** @return the services and service groups in the group */
    public List<Member> getMember() {
        return member;
    }

    public void setMember(List<Member> member) {
        this.member = member;
    }
}
