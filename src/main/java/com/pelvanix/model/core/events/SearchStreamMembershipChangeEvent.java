package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: search stream membership change event.
 */
public class SearchStreamMembershipChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SearchStreamMembershipChangeEvent";

    /** The search stream the event is about. */
    private Reference searchStream;
    /** The time of the stream's previous run the event compares with. */
    private long previousTimestampInMs;
    /** The subscriptions that asked for the event. */
    private Set<Reference> subscriptions = new LinkedHashSet<>();
    /** The objects that joined and left the stream's results since its previous run. */
    private Set<Reference> addedMembers = new LinkedHashSet<>();
    private Set<Reference> removedMembers = new LinkedHashSet<>();
    /** How many objects the stream's search finds now. */
    private int resultCount;

    /**
     * @return the event of a change of the members of a search stream: the objects added and
     *         removed since the previous run, and how many it finds now
     */
    public static SearchStreamMembershipChangeEvent create(Reference searchStream, ModelKey eventKey,
            Set<Reference> added, Set<Reference> removed, int resultCount, String sourceId, long timestamp,
            long previousTimestamp, Set<Reference> subscriptions, String severity) {
        SearchStreamMembershipChangeEvent event = new SearchStreamMembershipChangeEvent();
        event.setEventType(ObjectType.SearchStreamMembershipChangeEvent);
        event.setModelKey(eventKey);
        event.setSourceId(sourceId);
        event.setTimestampInMs(timestamp);
        event.setPreviousTimestampInMs(previousTimestamp);
        event.setSearchStream(searchStream);
        event.addAnchorEntity(searchStream);
        event.setSubscriptions(subscriptions);
        event.setEventSeverity(severity);
        event.setAddedMembers(added);
        event.setRemovedMembers(removed);
        event.setResultCount(resultCount);
        event.addRelatedEntities(added);
        event.addRelatedEntities(removed);
        return event;
    }

    public Reference getSearchStream() {
        return searchStream;
    }

    public void setSearchStream(Reference searchStream) {
        this.searchStream = searchStream;
    }

    public long getPreviousTimestampInMs() {
        return previousTimestampInMs;
    }

    public void setPreviousTimestampInMs(long previousTimestampInMs) {
        this.previousTimestampInMs = previousTimestampInMs;
    }

    public Set<Reference> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(Set<Reference> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Set<Reference> getAddedMembers() {
        return addedMembers;
    }

    public void setAddedMembers(Set<Reference> addedMembers) {
        this.addedMembers = addedMembers;
    }

    public Set<Reference> getRemovedMembers() {
        return removedMembers;
    }

    public void setRemovedMembers(Set<Reference> removedMembers) {
        this.removedMembers = removedMembers;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }
}
