package com.pelvanix.analytics.api;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MetricAggregation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One analytics configuration as the engine keeps it: either the base configuration of an owner
 * (e.g. an intent) with the metrics it aggregates and the conditions that raise events, or a
 * bucket under it, for one entity, with the entities its events relate to. Algorithm properties
 * set on a bucket take the place of the base configuration's.
 */
public class AnaConfigDefinition {
    private final ModelKey ownerMk;
    private final ModelKey entityMk;
    private String name;
    private int customerId;
    private Set<MetricAggregation> metricAggregations = Collections.emptySet();
    private AnaConditionTree conditionTree;
    private BasicInfo basicInfo;
    private List<ModelKey> memberMks = Collections.emptyList();
    private Set<ModelKey> eventRelatedEntities = Collections.emptySet();
    private Set<AnaAlgoProperties> algoProperties = Collections.emptySet();
    private int violationDuration;
    private String eventSeverity;
    private boolean enabled = true;

    /** A base configuration of the owner. */
    public AnaConfigDefinition(ModelKey ownerMk) {
        this(ownerMk, null);
    }

    /** A bucket configuration of the entity under the owner's base configuration. */
    public AnaConfigDefinition(ModelKey ownerMk, ModelKey entityMk) {
        this.ownerMk = ownerMk;
        this.entityMk = entityMk;
    }

    public ModelKey getOwnerMk() {
        return ownerMk;
    }

    /** @return the bucket's entity; null for a base configuration */
    public ModelKey getEntityMk() {
        return entityMk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public Set<MetricAggregation> getMetricAggregations() {
        return metricAggregations;
    }

    public void setMetricAggregations(Set<MetricAggregation> metricAggregations) {
        this.metricAggregations = new LinkedHashSet<>(metricAggregations);
    }

    public AnaConditionTree getConditionTree() {
        return conditionTree;
    }

    public void setConditionTree(AnaConditionTree conditionTree) {
        this.conditionTree = conditionTree;
    }

    public BasicInfo getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(BasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }

    /** @return the entities whose metrics make up the bucket */
    public List<ModelKey> getMemberMks() {
        return memberMks;
    }

    public void setMemberMks(List<ModelKey> memberMks) {
        this.memberMks = memberMks;
    }

    public Set<ModelKey> getEventRelatedEntities() {
        return eventRelatedEntities;
    }

    public void setEventRelatedEntities(Set<ModelKey> eventRelatedEntities) {
        this.eventRelatedEntities = new LinkedHashSet<>(eventRelatedEntities);
    }

    /** @return the algorithm properties; empty on a bucket that takes the base configuration's */
    public Set<AnaAlgoProperties> getAlgoProperties() {
        return algoProperties;
    }

    public void setAlgoProperties(Set<AnaAlgoProperties> algoProperties) {
        this.algoProperties = new LinkedHashSet<>(algoProperties);
    }

    public int getViolationDuration() {
        return violationDuration;
    }

    public void setViolationDuration(int violationDuration) {
        this.violationDuration = violationDuration;
    }

    public String getEventSeverity() {
        return eventSeverity;
    }

    public void setEventSeverity(String eventSeverity) {
        this.eventSeverity = eventSeverity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AnaConfigDefinition{owner=" + ownerMk + (entityMk != null ? ", entity=" + entityMk : ", name=" + name)
                + ", enabled=" + enabled + "}";
    }
}
