// Stand-in for com.vmware.nsx.model.NSGroup, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

/**
 * Keeps the group's names, tags, members, criteria and audit values in plain fields that the
 * getters return as set; membershipCriteria accepts any Structure, and the class has no Builder,
 * _validate or _getDataValue, unlike the SDK's generated model class.
 */
public class NSGroup implements StaticStructure {

    private String id;
    private String displayName;
    private List<Tag> tags;
    private List<NSGroupSimpleExpression> members;
    private List<Structure> membershipCriteria;
    private String createUser;
    private Long createTime;
    private String lastModifiedUser;
    private Long lastModifiedTime;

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

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<NSGroupSimpleExpression> getMembers() {
        return members;
    }

    public void setMembers(List<NSGroupSimpleExpression> members) {
        this.members = members;
    }

    public List<Structure> getMembershipCriteria() {
        return membershipCriteria;
    }

    public void setMembershipCriteria(List<Structure> membershipCriteria) {
        this.membershipCriteria = membershipCriteria;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
