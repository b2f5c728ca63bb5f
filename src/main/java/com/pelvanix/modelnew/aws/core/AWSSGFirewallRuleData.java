/*
 * Holds one rule of an AWS security group as a stored entity: its action and direction, its rule
 * id and sequence number, the security group and VPC it belongs to, and its sources, destinations,
 * services and applied-to targets. Four any flags sit beside the matching collections. Apart from
 * addAppliedTo, which appends to the applied-to list, fields are read and written directly through
 * getters and setters, with no checks.
 */
package com.pelvanix.modelnew.aws.core;

import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical vendor object of the config store.
 */
public class AWSSGFirewallRuleData extends BaseDataEntity {

    /**
     * The fixed entity type text this class exposes; it names the model.core package path, not
     * modelnew.aws.core where this class lives.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSSGFirewallRuleData.config";
    /**
     * Each any flag is a separate boolean beside its collection; nothing here clears or checks the
     * collection when a flag is set, so a rule can hold anySource true together with a non-empty
     * sources set.
     */
    private boolean anyAppliedTo;
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    /**
     * A list, unlike the reference sets below, so applied-to entries keep their order and may
     * repeat.
     */
    private List<GenericRuleAppliedToData> appliedTos = new ArrayList<>();
    private Reference attachedToSecurityGroup;
    private Set<Reference> destinations = new HashSet<>();
    private String ruleId;
    /**
     * An int that starts at 0, so a rule whose sequence number was never set reads as 0.
     */
    private int sequenceNumber;
    private Set<Reference> services = new HashSet<>();
    private Set<Reference> sources = new HashSet<>();
    private Reference vpc;
    private FirewallAction action;
    private FirewallRuleDirection direction;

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

    public List<GenericRuleAppliedToData> getAppliedTos() {
        return appliedTos;
    }

    public void setAppliedTos(List<GenericRuleAppliedToData> appliedTos) {
        this.appliedTos = appliedTos;
    }

    public Reference getAttachedToSecurityGroup() {
        return attachedToSecurityGroup;
    }

    public void setAttachedToSecurityGroup(Reference attachedToSecurityGroup) {
        this.attachedToSecurityGroup = attachedToSecurityGroup;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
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

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }

    public void addAppliedTo(GenericRuleAppliedToData value) {
        // The list can be null after setAppliedTos(null); this check makes a fresh list first, so
        // setAppliedTos(null) followed by addAppliedTo(x) leaves a one-entry list instead of
        // failing.
        if (appliedTos == null) {
            appliedTos = new ArrayList<>();
        }
        appliedTos.add(value);
    }

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }

    public FirewallRuleDirection getDirection() {
        return direction;
    }

    public void setDirection(FirewallRuleDirection direction) {
        this.direction = direction;
    }
}
