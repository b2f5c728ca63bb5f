package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: empty search stream problem event.
 */
public class EmptySearchStreamProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EmptySearchStreamProblemEvent";

    /** The search stream the event is about. */
    private Reference searchStream;
    /** The time of the stream's previous run the event compares with. */
    private long previousTimestampInMs;
    /** The subscriptions that asked for the event. */
    private Set<Reference> subscriptions = new LinkedHashSet<>();

    /** @return the problem of a search stream whose search finds nothing */
    public static EmptySearchStreamProblemEvent create(Reference searchStream, ModelKey eventKey, String sourceId,
            long timestamp, long previousTimestamp, Set<Reference> subscriptions, String severity) {
        EmptySearchStreamProblemEvent event = new EmptySearchStreamProblemEvent();
        event.setObjectGuid(getGUID(searchStream));
        event.setEventType(ObjectType.EmptySearchStreamProblemEvent);
        event.setModelKey(eventKey);
        event.setSourceId(sourceId);
        event.setTimestampInMs(timestamp);
        event.setPreviousTimestampInMs(previousTimestamp);
        event.setSearchStream(searchStream);
        event.addAnchorEntity(searchStream);
        event.setSubscriptions(subscriptions);
        event.setEventSeverity(severity);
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
}
