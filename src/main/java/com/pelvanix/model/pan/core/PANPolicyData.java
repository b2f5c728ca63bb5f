/*
 * Holds one Panorama security rule as a mutable bean: its match criteria, the flags that widen or
 * negate them, its action, device group and rule set type. Each collection field starts as an
 * empty HashSet. Getters return the live set, so callers fill it in place, and setters swap in the
 * caller's set, null included. resetPrimaryData returns every field to its starting value with
 * fresh empty sets, so a reused object carries nothing over; sets handed out before a reset keep
 * their old elements.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANPolicyData extends BaseDataEntity {

    /**
     * Entity type key of this class; it names the core package rather than this one, so derive
     * nothing from the package name.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANPolicyData.config";
    /**
     * Each any flag is stored apart from its set, and nothing here keeps them consistent, so a set
     * may hold entries while its flag is true.
     */
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    /**
     * Starts empty rather than null, so a fresh rule can be read without null checks; a setter can
     * still store null here.
     */
    private Set<String> applications = new HashSet<>();
    private Set<String> categories = new HashSet<>();
    /**
     * Negation flags are stored apart from the sets they negate; reset makes each one false.
     */
    private boolean destInversion;
    private Set<Reference> destinations = new HashSet<>();
    private Reference deviceGroup;
    private boolean disabled;
    private Set<String> fromZones = new HashSet<>();
    private Set<String> hipProfiles = new HashSet<>();
    /**
     * Kept as text, so if rules are ordered by it as strings, "10" comes before "9".
     */
    private String sequenceNumber;
    private Set<Reference> services = new HashSet<>();
    private boolean shared;
    private boolean sourceInversion;
    private Set<String> sourceUsers = new HashSet<>();
    private Set<Reference> sources = new HashSet<>();
    private boolean targetNegate;
    private Set<String> targets = new HashSet<>();
    private Set<String> toZones = new HashSet<>();
    /**
     * Its accessors sit after resetPrimaryData, but reset still nulls it with the rest.
     */
    private RuleSetType ruleSetType;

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

    /**
     * Returns the live set, not a copy, so adding to it changes this rule.
     */
    public Set<String> getApplications() {
        return applications;
    }

    /**
     * Stores the caller's set itself, so the caller's later changes show here.
     */
    public void setApplications(Set<String> applications) {
        this.applications = applications;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    public boolean isDestInversion() {
        return destInversion;
    }

    public void setDestInversion(boolean destInversion) {
        this.destInversion = destInversion;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Set<String> getFromZones() {
        return fromZones;
    }

    public void setFromZones(Set<String> fromZones) {
        this.fromZones = fromZones;
    }

    public Set<String> getHipProfiles() {
        return hipProfiles;
    }

    public void setHipProfiles(Set<String> hipProfiles) {
        this.hipProfiles = hipProfiles;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Set<Reference> getServices() {
        return services;
    }

    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSourceInversion() {
        return sourceInversion;
    }

    public void setSourceInversion(boolean sourceInversion) {
        this.sourceInversion = sourceInversion;
    }

    public Set<String> getSourceUsers() {
        return sourceUsers;
    }

    public void setSourceUsers(Set<String> sourceUsers) {
        this.sourceUsers = sourceUsers;
    }

    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }

    public boolean isTargetNegate() {
        return targetNegate;
    }

    public void setTargetNegate(boolean targetNegate) {
        this.targetNegate = targetNegate;
    }

    public Set<String> getTargets() {
        return targets;
    }

    public void setTargets(Set<String> targets) {
        this.targets = targets;
    }

    public Set<String> getToZones() {
        return toZones;
    }

    public void setToZones(Set<String> toZones) {
        this.toZones = toZones;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        // action is declared at the end of the class but is cleared here with the others; a new
        // field needs a line here too, or it would survive a reset.
        action = null;
        anyDestination = false;
        anyService = false;
        anySource = false;
        // Assigns a new empty set instead of calling clear(), so a set handed out earlier keeps
        // its old elements and no longer belongs to this rule.
        applications = new HashSet<>();
        categories = new HashSet<>();
        destInversion = false;
        destinations = new HashSet<>();
        deviceGroup = null;
        disabled = false;
        fromZones = new HashSet<>();
        hipProfiles = new HashSet<>();
        sequenceNumber = null;
        services = new HashSet<>();
        shared = false;
        sourceInversion = false;
        sourceUsers = new HashSet<>();
        sources = new HashSet<>();
        targetNegate = false;
        targets = new HashSet<>();
        toZones = new HashSet<>();
        ruleSetType = null;
    }

    public RuleSetType getRuleSetType() {
        return ruleSetType;
    }

    public void setRuleSetType(RuleSetType ruleSetType) {
        this.ruleSetType = ruleSetType;
    }

    /** What the rule does with the traffic it matches. */
    private FirewallAction action;

    /**
     * Null for a new or reset rule, so callers must handle a missing action.
     */
    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }
}
