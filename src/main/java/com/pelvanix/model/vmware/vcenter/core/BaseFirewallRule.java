/*
 * Holds the fields shared by firewall rules in the store. These are an action, source, destination
 * and service reference sets with their any and inversion flags, the section and sequence number,
 * a disabled flag and audit log entries. The class only stores values; it checks nothing and
 * computes nothing. Each set starts as an empty HashSet, so a Reference is kept once as its equals
 * and hashCode judge it.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical base firewall rule as the programs store it in the config store.
 */
public abstract class BaseFirewallRule extends BaseDataEntity {
    private FirewallAction action;
    /**
     * anyDestination, anyService and anySource are primitives that start false. No code here
     * relates them to the reference sets, so setting one leaves the matching set as it is.
     */
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    private boolean destInversion;
    /**
     * destRefs and destinations are separate sets. addDestRef fills destinations, so destRefs
     * changes only through setDestRefs or the live set its getter returns.
     */
    private Set<Reference> destRefs = new HashSet<>();
    private Set<Reference> destinations = new HashSet<>();
    private boolean disabled;
    private String ruleId;
    private String sectionId;
    private String sectionName;
    /**
     * An Integer, so it is null until set, and unboxing it to int then throws
     * NullPointerException.
     */
    private Integer sequenceNumber;
    private Set<Reference> serviceRefs = new HashSet<>();
    private Set<Reference> services = new HashSet<>();
    private boolean sourceInversion;
    private Set<Reference> sources = new HashSet<>();
    /**
     * A List rather than a Set, so entries keep insertion order and repeats.
     */
    private List<AuditLogEntity> auditLogEntities = new ArrayList<>();
    /**
     * Also separate from sources: addSrcRef never touches srcRefs.
     */
    private Set<Reference> srcRefs = new HashSet<>();

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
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

    public boolean getDestInversion() {
        return destInversion;
    }

    public void setDestInversion(boolean destInversion) {
        this.destInversion = destInversion;
    }

    public Set<Reference> getDestRefs() {
        return destRefs;
    }

    public void setDestRefs(Set<Reference> destRefs) {
        this.destRefs = destRefs;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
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

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Set<Reference> getServiceRefs() {
        return serviceRefs;
    }

    public void setServiceRefs(Set<Reference> serviceRefs) {
        this.serviceRefs = serviceRefs;
    }

    public Set<Reference> getServices() {
        return services;
    }

    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    public boolean getSourceInversion() {
        return sourceInversion;
    }

    public void setSourceInversion(boolean sourceInversion) {
        this.sourceInversion = sourceInversion;
    }

    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }

    public Set<Reference> getSrcRefs() {
        return srcRefs;
    }

    public void setSrcRefs(Set<Reference> srcRefs) {
        this.srcRefs = srcRefs;
    }

    /** Adds a source reference to the rule's sources. */
    public void addSrcRef(Reference value) {
        // Goes through getSources, so the value lands wherever that getter points. With the
        // default HashSet, adding a Reference equal to one already present leaves the set
        // unchanged. After setSources(null), this throws NullPointerException.
        getSources().add(value);
    }

    /** Adds a destination reference to the rule's destinations. */
    public void addDestRef(Reference value) {
        // Fills destinations, not destRefs, and follows the same duplicate and null rules as
        // addSrcRef.
        getDestinations().add(value);
    }

    /** Adds a service reference to the rule's services. */
    public void addServiceRef(Reference value) {
        // Fills services, not serviceRefs.
        getServices().add(value);
    }

    public List<AuditLogEntity> getAuditLogEntities() {
        return auditLogEntities;
    }

    public void setAuditLogEntities(List<AuditLogEntity> auditLogEntities) {
        this.auditLogEntities = auditLogEntities;
    }
}
