package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

/**
 * A problem, alert or change that a program reports about entities.
 */
public interface IEvent extends IEntity {

    /**
     * @return the class of event, e.g. PROBLEM or ALERT
     */
    ObjectType getEventType();

    /**
     * @return when the event was seen, in ms since the epoch
     */
    long getTimestampInMs();

    /**
     * @return who raised the event, e.g. the class name of the program
     */
    String getSourceId();

    /**
     * @return true for an event reported as it happens rather than found by a scheduled check
     */
    boolean isRealTimeEvent();

    /**
     * @return managers other than the collecting one that also know the event's entities
     */
    Set<Reference> getAssociatedManagers();
}
