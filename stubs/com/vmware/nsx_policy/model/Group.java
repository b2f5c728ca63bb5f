// Stand-in for com.vmware.nsx_policy.model.Group, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

/**
 * Assigns and returns fields without validation and declares no equals, hashCode or toString, so
 * two Group objects with the same fields are unequal here; the SDK's generated structure classes
 * compare and print by their field values.
 */
public class Group implements StaticStructure {

    private String id;
    private String displayName;
    private String path;
    private Boolean systemOwned;
    private List<Structure> expression;
    private List<Structure> extendedExpression;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getSystemOwned() {
        return systemOwned;
    }

    public void setSystemOwned(Boolean systemOwned) {
        this.systemOwned = systemOwned;
    }

    public List<Structure> getExpression() {
        return expression;
    }

    public void setExpression(List<Structure> expression) {
        this.expression = expression;
    }

    public List<Structure> getExtendedExpression() {
        return extendedExpression;
    }

    public void setExtendedExpression(List<Structure> extendedExpression) {
        this.extendedExpression = extendedExpression;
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
