/*
 * A mutable holder for one policy rule, as held in the PanFirewall rule lists, with match
 * criteria, action and target; accessors only read or write fields and apply no rule logic. Source
 * and destinations are PanMembership values, each a list of PanReference members plus a negate
 * flag. Zones, application, category and source user are single strings. The target is a string
 * with its own separate negate flag.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanRule {
    private String action;
    private String application;
    private String category;
    /**
     * destinations and source stay null until set, unlike service, which starts as an empty list,
     * so a null check is needed before reading their members.
     */
    private PanMembership destinations;
    /**
     * A PanReference of its own, separate from the deviceGroup of any PanFirewall that lists this
     * rule.
     */
    private PanReference deviceGroup;
    /**
     * disabled and targetNegate are primitives and read false when never set, so an absent value
     * and false look the same.
     */
    private boolean disabled;
    private String entityId;
    private String fromZone;
    private String hipProfile;
    private String name;
    /**
     * A string, so sorting by it compares text: "10" sorts before "9". This class does not order
     * rules.
     */
    private String sequenceId;
    private List<PanReference> service = new ArrayList<>();
    private PanMembership source;
    private String sourceUser;
    private String target;
    private boolean targetNegate;
    private String toZone;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public PanMembership getDestinations() {
        return destinations;
    }

    public void setDestinations(PanMembership destinations) {
        this.destinations = destinations;
    }

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFromZone() {
        return fromZone;
    }

    public void setFromZone(String fromZone) {
        this.fromZone = fromZone;
    }

    public String getHipProfile() {
        return hipProfile;
    }

    public void setHipProfile(String hipProfile) {
        this.hipProfile = hipProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public List<PanReference> getService() {
        return service;
    }

    /**
     * Stores the given list itself, and the getter returns the live list, so adding to either
     * changes this rule's services.
     */
    public void setService(List<PanReference> service) {
        this.service = service;
    }

    public PanMembership getSource() {
        return source;
    }

    public void setSource(PanMembership source) {
        this.source = source;
    }

    public String getSourceUser() {
        return sourceUser;
    }

    public void setSourceUser(String sourceUser) {
        this.sourceUser = sourceUser;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isTargetNegate() {
        return targetNegate;
    }

    public void setTargetNegate(boolean targetNegate) {
        this.targetNegate = targetNegate;
    }

    public String getToZone() {
        return toZone;
    }

    public void setToZone(String toZone) {
        this.toZone = toZone;
    }
}
