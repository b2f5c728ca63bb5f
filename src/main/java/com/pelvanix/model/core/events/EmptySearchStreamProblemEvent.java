package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: empty search stream problem event.
 */
public class EmptySearchStreamProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EmptySearchStreamProblemEvent";

    /**
     * @return the guid of the event of a search stream, one per stream
     */
    public static String getGUID(Reference searchStream) {
        return ENTITY_TYPE + ":" + searchStream.getModelKey();
    }
}
