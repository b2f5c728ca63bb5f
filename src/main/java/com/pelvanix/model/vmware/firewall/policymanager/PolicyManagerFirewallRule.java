/*
 * Holds one policy manager firewall rule as a mutable bean: sets of source, destination, service
 * and applied-to matches, flags that widen each match to any, the action and direction, and links
 * to its section and to related realized and global objects. Accessors store and return values as
 * given; collection getters return the live set, so callers can add to it in place, and setters
 * replace it with the caller's own set. The nested FieldsEnum maps its one constant to the
 * property name realizedEntities.
 */
package com.pelvanix.model.vmware.firewall.policymanager;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy manager firewall rule as the programs store it in the config store.
 */
public class PolicyManagerFirewallRule extends BaseDataEntity {
    /**
     * Each any flag is independent of its matching set: nothing in this class clears sources when
     * anySource is true or sets the flag when the set is empty, so read both together.
     */
    private boolean anyAppliedTo;
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    /**
     * Collection fields start as empty HashSets, so a new rule returns empty sets rather than null
     * until a setter passes null; a HashSet keeps no order and holds an equal element only once.
     */
    private Set<NSXRuleAppliedTo> appliedTo = new HashSet<>();
    private Set<Reference> destinations = new HashSet<>();
    private String firewallType;
    private Reference nsxGlobalFirewallRule;
    private Set<String> otherNames = new HashSet<>();
    private String policyDomain;
    private Set<Reference> realizedEntities = new HashSet<>();
    private Set<Reference> realizedFirewallRuleIds = new HashSet<>();
    private String ruleId;
    private PolicyManagerSddcType sddcType;
    /**
     * The section is held twice, as this Reference and as the sectionId and sectionName strings
     * below; nothing in this class keeps them consistent, so update them together.
     */
    private Reference section;
    private String sectionId;
    private String sectionName;
    private FirewallDirection direction;
    private FirewallAction action;
    /**
     * Boolean wrapper, so null is distinct from false, whereas loggingEnabled is a primitive and
     * reads false until set.
     */
    private Boolean disabled;
    private boolean loggingEnabled;
    private String notes;
    private ScopeType scopeType;
    /**
     * Defaults to 0 when never set, so an unset rule reads the same as one numbered 0.
     */
    private int sequenceNumber;
    private Set<Reference> services = new HashSet<>();
    private Set<Reference> sources = new HashSet<>();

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

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show through
     * getAppliedTo.
     */
    public void setAppliedTo(Set<NSXRuleAppliedTo> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public Reference getNsxGlobalFirewallRule() {
        return nsxGlobalFirewallRule;
    }

    public void setNsxGlobalFirewallRule(Reference nsxGlobalFirewallRule) {
        this.nsxGlobalFirewallRule = nsxGlobalFirewallRule;
    }

    public Set<String> getOtherNames() {
        return otherNames;
    }

    public void setOtherNames(Set<String> otherNames) {
        this.otherNames = otherNames;
    }

    public String getPolicyDomain() {
        return policyDomain;
    }

    public void setPolicyDomain(String policyDomain) {
        this.policyDomain = policyDomain;
    }

    public Set<Reference> getRealizedEntities() {
        return realizedEntities;
    }

    public void setRealizedEntities(Set<Reference> realizedEntities) {
        this.realizedEntities = realizedEntities;
    }

    public Set<Reference> getRealizedFirewallRuleIds() {
        return realizedFirewallRuleIds;
    }

    public void setRealizedFirewallRuleIds(Set<Reference> realizedFirewallRuleIds) {
        this.realizedFirewallRuleIds = realizedFirewallRuleIds;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }

    public Reference getSection() {
        return section;
    }

    public void setSection(Reference section) {
        this.section = section;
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

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * The string must equal the name of the realizedEntities field above; renaming the field
         * without updating it leaves the constant naming a property the class no longer has.
         */
        REALIZEDENTITIES("realizedEntities");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * Returns the property name the constant stands for, e.g. REALIZEDENTITIES gives
         * realizedEntities.
         */
        public String getFieldName() {
            return fieldName;
        }
    }

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }

    public FirewallDirection getDirection() {
        return direction;
    }

    public void setDirection(FirewallDirection direction) {
        this.direction = direction;
    }

    /**
     * Returns null when disabled was never set; unboxing that straight into a boolean throws
     * NullPointerException.
     */
    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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
}
