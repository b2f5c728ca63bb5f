package com.pelvanix.model.core.events;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the events. Anchor entities are the entities the event is about; related entities are
 * the others involved.
 */
public abstract class BaseEvent extends BaseDataEntity implements IEvent {

    private ObjectType eventType;
    private long timestampInMs;
    private String sourceId;
    private Set<Reference> anchorEntities = new LinkedHashSet<>();
    private Set<Reference> relatedEntities = new LinkedHashSet<>();

    @Override
    public ObjectType getEventType() {
        return eventType;
    }

    public void setEventType(ObjectType eventType) {
        this.eventType = eventType;
    }

    @Override
    public long getTimestampInMs() {
        return timestampInMs;
    }

    public void setTimestampInMs(long timestampInMs) {
        this.timestampInMs = timestampInMs;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Set<Reference> getAnchorEntities() {
        return anchorEntities;
    }

    public void setAnchorEntities(Set<Reference> anchorEntities) {
        this.anchorEntities = anchorEntities;
    }

    public void addAnchorEntity(Reference reference) {
        anchorEntities.add(reference);
    }

    public Set<Reference> getRelatedEntities() {
        return relatedEntities;
    }

    public void setRelatedEntities(Set<Reference> relatedEntities) {
        this.relatedEntities = relatedEntities;
    }

    public void addRelatedEntities(Collection<Reference> references) {
        relatedEntities.addAll(references);
    }
}
