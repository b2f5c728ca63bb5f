/*
 * Base for handlers of threshold-exceeded messages on switch ports. doProcess first checks that
 * the PORT_BUFFER_THRESHOLD_EVENT feature is enabled, then routes OPEN and CLOSE actions to the
 * subclass hooks and rejects any other action. Subclasses build their events with
 * createSwitchPortBufferThresholdExceededEvent, which writes byte values with units into the
 * message through getValueByBytes. They key bookmarks with makeBookmarkKey and getNamespace, and
 * can close events with the shared strategy.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.BufferThresholdExceededEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PortBufferThresholdExceededEventMessageHandler implements IThresholdExceededEventMessageHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String NAMESPACE = "default";
    /**
     * Binary units: each step multiplies by 1024, so PB is 2^50 and still fits in a long.
     */
    private final long KB = 1024;
    private final long MB = 1024 * KB;
    private final long GB = 1024 * MB;
    private final long TB = 1024 * GB;
    private final long PB = 1024 * TB;

    /**
     * Returns every open event it is given, so a close with this strategy ends all events under
     * the bookmark.
     */
    protected final EventManager.CloseStrategy strategy = new EventManager.CloseStrategy() {
        @Override
        public Collection<EventKeyV2> close( final Collection<EventKeyV2> openEvents, final long currentTime) {
            return openEvents;
        }
    };

    @Override
    public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage,
                          ConfigStore configStore, long time) throws Exception {
        // Policy is loaded on each message, so a feature toggle takes effect without a restart.
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        boolean enablePortBufferThresholdEvent =
                FeatureManager.createFrom(policyManager).isFeatureEnabled(0,
                        ObjectInfo.FeatureType.PORT_BUFFER_THRESHOLD_EVENT);
        if (!enablePortBufferThresholdEvent) {
            logger.info("Skipping the buffer threshold event as the port buffer event is not enabled.");
            return;
        }
        logger.info("Processing ThresholdExceededEvent Message for port {}", thresholdExceededEventMessage.getAnchorEntityMk());
        // The action's protobuf number is mapped to EventAction. Only OPEN and CLOSE reach a hook.
        switch (ThresholdExceededEventMessage.EventAction.valueOf(thresholdExceededEventMessage.getAction().getNumber())) {
            case OPEN: {
                handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            }
            case CLOSE:{
                handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            }
            // Any other action is an error, raised as IllegalArgumentException naming the action
            // and anchor.
            default:
                String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s",
                        thresholdExceededEventMessage.getAction().name(), thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);
        }

    }

    abstract protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception;
    abstract protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception;

    /**
     * The one reference built here serves as anchor, related entity and network interface. The
     * message shows unit-formatted values, while observed and threshold are stored as raw values
     * rounded to 2 places. For example, observed 1572864 appears as "1.5MB" but is stored as
     * 1572864.0.
     */
    protected BufferThresholdExceededEvent createSwitchPortBufferThresholdExceededEvent(ModelKey modelKey,
                                                                   String anchorEntityName, Reference aspManager, String metricName,
                                                                   double observed, double threshold, long timestamp, String sourceId, ObjectType eventObjectType) throws Exception {
        BufferThresholdExceededEvent event = new BufferThresholdExceededEvent(eventObjectType);
        Reference objRef = new Reference(modelKey, anchorEntityName);
        String msg = String.format("Threshold for metric %s for %s measures=%s, exceeds threshold=%s", metricName,
                anchorEntityName, getValueByBytes(observed), getValueByBytes(threshold));
        updateBaseEventFields(event, Sets.newHashSet(objRef), Sets.newHashSet(objRef), msg, eventObjectType, timestamp);
        event.setObserved(trimDecimal(observed,2));
        event.setThreshold(trimDecimal(threshold,2));
        event.setMetricName(metricName);
        event.setNetworkInterface(objRef);
        // Replaces the class-name source id that updateBaseEventFields set with the caller's
        // value.
        event.setSourceId(sourceId);
        event.setManager(aspManager);
        return event;
    }

    // Special method to show in UI a value with units.
    // Returns a string containing given value (bytes) as value (with 1 decimal place)
    // by units (B, KB, MB, GB, TB, PB) based on whether the value is greater than one of these units,
    // e.g. "1.5GB" or "512.0B".
    public String getValueByBytes(final double value){
        String unit = "B";
        double val = value;

        // Checks run from the largest unit down and the first match wins. For example, 1536 is
        // below MB but at least KB, giving 1.5 and "1.5KB". Values under 1024, including negative
        // ones, stay in bytes.
        if(value >= PB){
            val = value / PB;
            unit = "PB";
        }
        else if(value >= TB){
            val = value / TB;
            unit = "TB";
        }
        else if(value >= GB){
            val = value / GB;
            unit = "GB";
        } else if(value >= MB){
            val = value / MB;
            unit = "MB";
}       else if(value >= KB){
            val = value / KB;
            unit = "KB";
        }
        return trimDecimal(val,1)+unit;
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number and scales back. For example, 2.346
     * with 2 places becomes 234.6, then 235, then 2.35.
     */
    protected double trimDecimal(final double x, final int places){
        double trimmer = Math.pow(10, places);
        return Math.round(x * trimmer) / trimmer;
    }
    protected String makeBookmarkKey(ModelKey entity, int evtObjectType) {
        return String.format("%s_%d", entity.getKey(), evtObjectType);
    }

    protected String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Fills the fields shared by all threshold events. The guid is "Event_<anchor key>_<type
     * name>", so one anchor and type always map to one guid.
     */
    protected final void updateBaseEventFields(
            BaseEvent event,
            Set<Reference> relatedEntities,
            Set<Reference> anchorEntities,
            String msg,
            ObjectType eventObjectType,
            long ts) {
        // Exactly one anchor is required because the guid is derived from it. Any other count
        // throws IllegalArgumentException.
        Preconditions.checkArgument(anchorEntities.size() == 1);
        String guid = String.format("Event_%s_%s",
                anchorEntities.iterator().next().getModelKey().getKey(), eventObjectType.name());
        event.setObjectGuid(guid);
        event.setMessage(msg);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(getClass().getSimpleName());
        event.setTimestampInMs(ts);
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[]{eventObjectType});

    }
}
