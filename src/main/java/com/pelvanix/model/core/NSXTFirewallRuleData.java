package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXT firewall rule data.
 */
public class NSXTFirewallRuleData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallRuleData.config";
    private Boolean sourceInversion;
    private String sectionName;
    private String sectionId;
    private String ruleId;
    private String notes;
    private Boolean destInversion;

    private FirewallAction action;
    private boolean anyAppliedTo;
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    private Set<NSXRuleAppliedTo> appliedTo = new LinkedHashSet<>();
    private Set<Reference> destinations = new LinkedHashSet<>();
    private FirewallDirection direction;
    private boolean disabled;
    private String firewallType;
    private String loggingEnabled;
    private ScopeType scopeType;
    private int sequenceNumber;
    private Set<Reference> services = new LinkedHashSet<>();
    private Set<Reference> sources = new LinkedHashSet<>();
    private boolean stateful;

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }

    public boolean isAnyAppliedTo() {
        return anyAppliedTo;
    }

    public void setAnyAppliedTo(boolean anyAppliedTo) {
        this.anyAppliedTo = anyAppliedTo;
    }

    public boolean isAnyDestination() {
        return anyDestination;
    }

    public void setAnyDestination(boolean anyDestination) {
        this.anyDestination = anyDestination;
    }

    public boolean isAnyService() {
        return anyService;
    }

    public void setAnyService(boolean anyService) {
        this.anyService = anyService;
    }

    public boolean isAnySource() {
        return anySource;
    }

    public void setAnySource(boolean anySource) {
        this.anySource = anySource;
    }

    public Set<NSXRuleAppliedTo> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<NSXRuleAppliedTo> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public FirewallDirection getDirection() {
        return direction;
    }

    public void setDirection(FirewallDirection direction) {
        this.direction = direction;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public String getLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(String loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Set<Reference> getServices() {
        return services;
    }

    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }

    public boolean isStateful() {
        return stateful;
    }

    public void setStateful(boolean stateful) {
        this.stateful = stateful;
    }

    public enum FieldsEnum {
        ASSOCIATEDFWRULES("associatedFwRules");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public Boolean getDestInversion() {
        return destInversion;
    }

    public void setDestInversion(Boolean destInversion) {
        this.destInversion = destInversion;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Boolean getSourceInversion() {
        return sourceInversion;
    }

    public void setSourceInversion(Boolean sourceInversion) {
        this.sourceInversion = sourceInversion;
    }
}
