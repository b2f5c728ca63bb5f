package com.pelvanix.programs.events;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.niinfra.NIInfraEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Opens and closes the events of the platform's own services: one open event per error code (and
 * entity, when one is given), tracked under a bookmark of the "NIInfraEvent" namespace.
 */
public final class NIInfraEventUtils {

    private static final String NAMESPACE = "NIInfraEvent";

    private NIInfraEventUtils() {
    }

    /**
     * Opens the event of the service's error, about the entity when one is given, at the time (now
     * when null), unless it is open already.
     *
     * @return true when the event was opened
     */
    public static boolean setInfraEvent(int customerId, ServiceErrorCode errorCode, String message, String instanceId,
            ModelKey entity, Long time, ConfigStore configStore, ServiceType serviceType) throws Exception {
        long ts = time == null ? Clock.instance().getCurrentTimeMillis() : time;
        String bookmarkKey = bookmarkKey(errorCode, entity);
        NIInfraEvent event = new NIInfraEvent(ObjectType.NIInfraServiceErrorEvent);
        event.setObjectGuid(NAMESPACE + ":" + bookmarkKey);
        event.setTimestampInMs(ts);
        event.setMessage(message == null ? errorCode.name() : message);
        if (entity != null) {
            event.addAnchorEntity(new Reference(entity));
        }
        event.setSourceId(serviceType + (instanceId == null || instanceId.isEmpty() ? "" : ":" + instanceId));
        return new EventManager(configStore).openEvent(customerId, NAMESPACE, bookmarkKey, event, true);
    }

    /** Closes the event {@link #setInfraEvent} opened for the error (and entity), at the time (now when null). */
    public static void clearInfraEvent(int customerId, ServiceErrorCode errorCode, ModelKey entity, Long time,
            ConfigStore configStore) throws Exception {
        long ts = time == null ? Clock.instance().getCurrentTimeMillis() : time;
        new EventManager(configStore).closeEvents(customerId, NAMESPACE, bookmarkKey(errorCode, entity), ts,
                (openEvents, currentTime) -> openEvents, true);
    }

    private static String bookmarkKey(ServiceErrorCode errorCode, ModelKey entity) {
        return errorCode.name() + (entity == null ? "" : "_" + entity.getKey());
    }
}
