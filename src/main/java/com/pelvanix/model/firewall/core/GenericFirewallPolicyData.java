/*
 * Holds one firewall rule in the generic model. It records what the rule matches (source,
 * destination, service, device and interface references, each with an "any" flag), where it sits
 * (section reference and name, sequence number) and what it does (action, direction, disabled).
 * Every accessor reads or writes its field directly, with no checks or copies, so a getter hands
 * out the live set. resetPrimaryData puts each field back to its starting value before the object
 * is filled again.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallPolicyData extends BaseGenericFirewallData {

    /**
     * The mapper registers the Check Point "access-rule" kind and the Fortinet "policy" kind under
     * this type through BASE_ENTITY_TYPE, so objects of both kinds are stored as this class.
     * getConfigEntityType gives them their vendor entity type only when it is called with this
     * base.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallPolicyData.config";
    /**
     * Unlike the other "any" flags, this one is a primitive, so it reads false when never set and
     * cannot hold the null that the Boolean flags start with.
     */
    private boolean anyAppliedTo;
    private Boolean anyDestination;
    private Boolean anyDevice;
    private Boolean anyDstInterface;
    private Boolean anyService;
    private Boolean anySource;
    private Boolean anySrcInterface;
    /**
     * The reference sets start empty rather than null, and resetPrimaryData replaces them with new
     * empty sets. A setter, though, stores exactly the set it is given, so a later change made
     * through the caller's set shows up here too.
     */
    private Set<GenericRuleAppliedToData> appliedTo = new HashSet<>();
    private String creator;
    /**
     * Kept as text and not interpreted here; the same holds for sourceInversion.
     */
    private String destInversion;
    private Set<Reference> destinations = new HashSet<>();
    private Set<Reference> devices = new HashSet<>();
    private Set<Reference> dstInterfaces = new HashSet<>();
    private Reference section;
    private String sectionName;
    /**
     * A string rather than a number, so nothing here parses or range-checks it.
     */
    private String sequenceNumber;
    private Set<Reference> services = new HashSet<>();
    private String sourceInversion;
    private Set<Reference> sources = new HashSet<>();
    private Set<Reference> srcInterfaces = new HashSet<>();
    private String type;
    private String vendor;
    /**
     * Direction and disabled are cleared by resetPrimaryData along with the match data: direction
     * to null, disabled to false.
     */
    private FirewallDirection direction;
    private boolean disabled;

    public boolean isAnyAppliedTo() {
        return anyAppliedTo;
    }

    public void setAnyAppliedTo(boolean anyAppliedTo) {
        this.anyAppliedTo = anyAppliedTo;
    }

    public Boolean getAnyDestination() {
        return anyDestination;
    }

    public void setAnyDestination(Boolean anyDestination) {
        this.anyDestination = anyDestination;
    }

    public Boolean getAnyDevice() {
        return anyDevice;
    }

    public void setAnyDevice(Boolean anyDevice) {
        this.anyDevice = anyDevice;
    }

    public Boolean getAnyDstInterface() {
        return anyDstInterface;
    }

    public void setAnyDstInterface(Boolean anyDstInterface) {
        this.anyDstInterface = anyDstInterface;
    }

    public Boolean getAnyService() {
        return anyService;
    }

    public void setAnyService(Boolean anyService) {
        this.anyService = anyService;
    }

    public Boolean getAnySource() {
        return anySource;
    }

    public void setAnySource(Boolean anySource) {
        this.anySource = anySource;
    }

    public Boolean getAnySrcInterface() {
        return anySrcInterface;
    }

    public void setAnySrcInterface(Boolean anySrcInterface) {
        this.anySrcInterface = anySrcInterface;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes this rule.
     */
    public Set<GenericRuleAppliedToData> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<GenericRuleAppliedToData> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getDestInversion() {
        return destInversion;
    }

    public void setDestInversion(String destInversion) {
        this.destInversion = destInversion;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public Set<Reference> getDevices() {
        return devices;
    }

    public void setDevices(Set<Reference> devices) {
        this.devices = devices;
    }

    public Set<Reference> getDstInterfaces() {
        return dstInterfaces;
    }

    public void setDstInterfaces(Set<Reference> dstInterfaces) {
        this.dstInterfaces = dstInterfaces;
    }

    public Reference getSection() {
        return section;
    }

    public void setSection(Reference section) {
        this.section = section;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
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

    public String getSourceInversion() {
        return sourceInversion;
    }

    public void setSourceInversion(String sourceInversion) {
        this.sourceInversion = sourceInversion;
    }

    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }

    public Set<Reference> getSrcInterfaces() {
        return srcInterfaces;
    }

    public void setSrcInterfaces(Set<Reference> srcInterfaces) {
        this.srcInterfaces = srcInterfaces;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        // The action field is declared further down, yet it is cleared here together with every
        // other instance field of the class. A field added to this class must also be added to
        // this list, or its value survives a reset.
        action = null;
        anyAppliedTo = false;
        anyDestination = null;
        anyDevice = null;
        anyDstInterface = null;
        anyService = null;
        anySource = null;
        anySrcInterface = null;
        // New empty sets are assigned instead of calling clear() on the old ones. A set a caller
        // got earlier from a getter therefore keeps its contents and is no longer linked to this
        // object.
        appliedTo = new HashSet<>();
        creator = null;
        destInversion = null;
        destinations = new HashSet<>();
        devices = new HashSet<>();
        dstInterfaces = new HashSet<>();
        section = null;
        sectionName = null;
        sequenceNumber = null;
        services = new HashSet<>();
        sourceInversion = null;
        sources = new HashSet<>();
        srcInterfaces = new HashSet<>();
        type = null;
        vendor = null;
        direction = null;
        disabled = false;
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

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

    /** What the rule does with the traffic it matches. */
    private FirewallAction action;

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }
}
