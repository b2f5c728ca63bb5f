// Stand-in for com.vmware.nsx_policy.model.Rule, a model class of the network manager SDK, which no
// registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

/**
 * Setters store arguments as given and declares no equals, hashCode or toString, so Rule objects
 * compare by identity and print as class name and hash here, unlike the SDK's generated structure
 * classes, which compare and print by field values.
 */
public class Rule implements StaticStructure {

    private String id;
    private String displayName;
    private Long ruleId;
    private Boolean disabled;
    private String notes;
    private List<String> sourceGroups;
    private List<String> destinationGroups;
    private Boolean logged;
    private List<String> services;
    private List<Structure> serviceEntries;
    private String action;
    private String direction;
    private List<String> scope;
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

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<String> getSourceGroups() {
        return sourceGroups;
    }

    public void setSourceGroups(List<String> sourceGroups) {
        this.sourceGroups = sourceGroups;
    }

    public List<String> getDestinationGroups() {
        return destinationGroups;
    }

    public void setDestinationGroups(List<String> destinationGroups) {
        this.destinationGroups = destinationGroups;
    }

    public Boolean getLogged() {
        return logged;
    }

    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public List<Structure> getServiceEntries() {
        return serviceEntries;
    }

    public void setServiceEntries(List<Structure> serviceEntries) {
        this.serviceEntries = serviceEntries;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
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
