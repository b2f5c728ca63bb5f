/*
 * A mutable holder for one firewall's rule sets: five PanRule lists kept apart by the field each
 * arrives in, plus a name, an entity id and a device-group reference. PanFirewallEntity wraps one
 * instance with an entity id and a manager id. This class does not merge the lists or sort their
 * rules.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanFirewall {
    /**
     * Each rule list starts empty, so a missing set reads as an empty list. Setters store the
     * given list without copying, and getters return the live list.
     */
    private List<PanRule> defaultRule = new ArrayList<>();
    /**
     * A PanReference (entityId, name, type). Each PanRule also has its own deviceGroup reference,
     * and nothing here checks it against this one.
     */
    private PanReference deviceGroup;
    private String entityId;
    private String name;
    private List<PanRule> postRule = new ArrayList<>();
    private List<PanRule> postRuleShared = new ArrayList<>();
    private List<PanRule> preRule = new ArrayList<>();
    private List<PanRule> preRuleShared = new ArrayList<>();

    public List<PanRule> getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(List<PanRule> defaultRule) {
        this.defaultRule = defaultRule;
    }

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PanRule> getPostRule() {
        return postRule;
    }

    public void setPostRule(List<PanRule> postRule) {
        this.postRule = postRule;
    }

    public List<PanRule> getPostRuleShared() {
        return postRuleShared;
    }

    public void setPostRuleShared(List<PanRule> postRuleShared) {
        this.postRuleShared = postRuleShared;
    }

    public List<PanRule> getPreRule() {
        return preRule;
    }

    public void setPreRule(List<PanRule> preRule) {
        this.preRule = preRule;
    }

    public List<PanRule> getPreRuleShared() {
        return preRuleShared;
    }

    public void setPreRuleShared(List<PanRule> preRuleShared) {
        this.preRuleShared = preRuleShared;
    }
}
