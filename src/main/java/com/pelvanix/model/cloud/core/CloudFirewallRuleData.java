/*
 * Holds one public-cloud firewall rule: its action and direction, the sources, destinations and
 * services it matches, where it applies, and four any flags beside those collections. Nothing here
 * ties a flag to its collection, so a rule can carry anySource true and a non-empty sources set at
 * once; deciding which one counts is left to the code that reads the rule.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudFirewallRuleData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudFirewallRuleData.config";
    /**
     * Each any flag defaults to false and is set independently of its matching set or list.
     */
    private boolean anyAppliedTo;
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    private Set<GenericRuleAppliedToData> appliedTo = new HashSet<>();
    private String description;
    private String provisionedState;
    /**
     * Kept as text, so if rules are ordered by comparing this value as a String, "10" sorts before
     * "9"; numeric order needs the value parsed first.
     */
    private String sequenceNumber;
    /**
     * This is a List, not a Set, so the same service reference can appear twice and the order of
     * addition is kept.
     */
    private List<Reference> services = new ArrayList<>();
    /**
     * Direction and action stay null until they are set; neither has a default.
     */
    private FirewallRuleDirection direction;
    private FirewallAction action;
    private Set<Reference> sources = new HashSet<>();
    private Set<Reference> destinations = new HashSet<>();

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }

    /** The IP sets, security groups and service tags the rule matches as source. */
    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }

    /** The IP sets, security groups and service tags the rule matches as destination. */
    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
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

    public Set<GenericRuleAppliedToData> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<GenericRuleAppliedToData> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public List<Reference> getServices() {
        return services;
    }

    public void setServices(List<Reference> services) {
        this.services = services;
    }

    /**
     * Recreates the list if setServices(null) has left it null, then appends; a value already
     * present is added again rather than skipped.
     */
    public void addService(Reference value) {
        if (services == null) {
            services = new ArrayList<>();
        }
        services.add(value);
    }

    public FirewallRuleDirection getDirection() {
        return direction;
    }

    public void setDirection(FirewallRuleDirection direction) {
        this.direction = direction;
    }
}
