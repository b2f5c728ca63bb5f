package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: search stream membership problem event.
 */
public class SearchStreamMembershipProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SearchStreamMembershipProblemEvent";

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
    /** The objects the stream's search finds now. */
    private Set<Reference> results = new LinkedHashSet<>();

    /**
     * @return the problem of a search stream whose members changed: the objects added and removed
     *         since the previous run, and the objects it finds now
     */
    public static SearchStreamMembershipProblemEvent create(Reference searchStream, ModelKey eventKey,
            Set<Reference> added, Set<Reference> removed, int resultCount, Set<Reference> results, String sourceId,
            long timestamp, long previousTimestamp, Set<Reference> subscriptions, String severity) {
        SearchStreamMembershipProblemEvent event = new SearchStreamMembershipProblemEvent();
        event.setObjectGuid(getGUID(searchStream));
        event.setEventType(ObjectType.SearchStreamMembershipProblemEvent);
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
        event.setResults(results);
        event.addRelatedEntities(results);
        return event;
    }

    /**
     * @return the guid of the event of a search stream, one per stream
     */
    public static String getGUID(Reference searchStream) {
        return ENTITY_TYPE + ":" + searchStream.getModelKey();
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

    public Set<Reference> getResults() {
        return results;
    }

    public void setResults(Set<Reference> results) {
        this.results = results;
    }
}
