package com.pelvanix.grid.utils;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.EventPayload;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

/**
 * Builds the SDMs of the fast path: events opened or closed while a HIGH priority message is
 * processed are sent on at once, each as one EventPayload in an SDM of type {@link #FAST_PATH_EVENT_SDM_TYPE}.
 */
public final class FastPathUtils {

    /** Type of the fast-path event SDMs. */
    public static final String FAST_PATH_EVENT_SDM_TYPE = "FastPathEvent";

    private FastPathUtils() {
    }

    /**
     * Builds the fast-path SDM of an event.
     *
     * @param arrivalTimestamp when the collector received the data that raised the event
     */
    public static SelfDescribingMessageDO generateFastPathEventSDM(IEvent event, EventPayload.TriggerType triggerType,
                                                                   long arrivalTimestamp) {
        ModelKey modelKey = event.getModelKey();
        EventPayload payload = EventPayload.newBuilder()
                .setTriggerType(triggerType)
                .setModelKey(modelKey.getKey())
                .setEventType(event.getEntityType())
                .setEventTimestamp(event.getTimestampInMs())
                .setArrivalTimestamp(arrivalTimestamp)
                .setEventJson(CommonUtils.serializeToJson(event))
                .build();
        return toSDM(event.getSourceId(), modelKey, event.getTimestampInMs(), payload);
    }

    /**
     * Builds the fast-path SDM that closes an event.
     *
     * @param eventKeyWithTime the event's model key and the time it closes
     * @param arrivalTimestamp when the collector received the data that closed the event
     */
    public static SelfDescribingMessageDO generateFastPathEventClosureSDM(ModelKey.WithTime eventKeyWithTime,
                                                                          IEvent event, long arrivalTimestamp) {
        ModelKey modelKey = eventKeyWithTime.getModelKey();
        EventPayload payload = EventPayload.newBuilder()
                .setTriggerType(EventPayload.TriggerType.CLOSE)
                .setModelKey(modelKey.getKey())
                .setEventType(event.getEntityType())
                .setEventTimestamp(eventKeyWithTime.getTimestamp())
                .setArrivalTimestamp(arrivalTimestamp)
                .setEventJson(CommonUtils.serializeToJson(event))
                .build();
        return toSDM(event.getSourceId(), modelKey, eventKeyWithTime.getTimestamp(), payload);
    }

    private static SelfDescribingMessageDO toSDM(String sourceId, ModelKey modelKey, long timestamp,
                                                 EventPayload payload) {
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(sourceId)
                .setTimestamp(timestamp)
                .setHashKey(modelKey.getKey())
                .setCustomerId(modelKey.getCustomerId())
                .setType(FAST_PATH_EVENT_SDM_TYPE)
                .setPriority(SelfDescribingMessageDO.Priority.HIGH)
                .addPayloads(payload.toByteString())
                .build();
    }
}
