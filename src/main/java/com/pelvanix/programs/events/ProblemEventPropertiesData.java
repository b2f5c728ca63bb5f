package com.pelvanix.programs.events;

import java.io.IOException;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.events.EntityLimitEventInfo;
import com.pelvanix.events.EventInfo;
import com.pelvanix.events.ProblemEventProperties;
import com.pelvanix.events.SystemEventInfo;
import com.pelvanix.model.protobufs.EventTypeState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties of the event types: their defaults, the system events of managers and Kubernetes,
 * and the limits on entity counts, read once from the class path resource {@value #RESOURCE} (a
 * {@link ProblemEventProperties} in protobuf text format; with no resource there are none), and
 * each customer's state of an event type (display name, help text, severity, admin state), kept in
 * the config store's key-value table, one row per customer and type, in protobuf text format.
 */
public class ProblemEventPropertiesData {

    public static final String RESOURCE = "problem-event-properties.txt";

    private static final Logger logger = LoggerFactory.getLogger(ProblemEventPropertiesData.class);

    private static final Map<ConfigStore, ProblemEventPropertiesData> INSTANCES = new ConcurrentHashMap<>();

    private static final ProblemEventProperties PROPERTIES = load();

    private final ConfigStore configStore;

    private ProblemEventPropertiesData(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** @return the one instance of the config store */
    public static ProblemEventPropertiesData getInstance(ConfigStore configStore) {
        return INSTANCES.computeIfAbsent(configStore, ProblemEventPropertiesData::new);
    }

    /** @return the key-value row of the customer's state of the event type */
    public static String eventTypeStateKey(ObjectType eventType) {
        return "EventTypeState:" + eventType.name();
    }

    /**
     * @return the customer's state of the event type, or null when the customer has none stored
     */
    public EventTypeState getEventTypeState(int customerId, ObjectType eventType) {
        String text = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, eventTypeStateKey(eventType)));
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        EventTypeState.Builder state = EventTypeState.newBuilder();
        try {
            TextFormat.merge(text, state);
        } catch (TextFormat.ParseException e) {
            throw new IllegalStateException("Cannot parse the state of " + eventType + " of customer " + customerId, e);
        }
        return state.build();
    }

    /** @return the defaults of the event type, or null when none are known */
    public EventInfo getEventInfo(ObjectType eventType) {
        for (EventInfo info : PROPERTIES.getEventInfoList()) {
            if (info.getType() == eventType) {
                return info;
            }
        }
        return null;
    }

    /** @return the types of the events anchored on entities of the type */
    public Set<ObjectType> getEventTypesForAnchorEntity(ObjectType anchorType) {
        Set<ObjectType> types = new LinkedHashSet<>();
        for (EventInfo info : PROPERTIES.getEventInfoList()) {
            if (info.getAnchorEntityTypeList().contains(anchorType)) {
                types.add(info.getType());
            }
        }
        return types;
    }

    /** @return the properties of the event types as the resource holds them (none without it) */
    public static ProblemEventProperties getProperties() {
        return PROPERTIES;
    }

    /** @return what the manager's system event of the code becomes, or null when unknown */
    public SystemEventInfo getSystemEventInfo(Integer eventCode) {
        for (SystemEventInfo info : PROPERTIES.getSystemEventInfoList()) {
            if (eventCode != null && info.getEventCode() == eventCode) {
                return info;
            }
        }
        return null;
    }

    /** @return what the Kubernetes event of the name becomes, or null when unknown */
    public SystemEventInfo getK8SSystemEventInfo(String eventName) {
        for (SystemEventInfo info : PROPERTIES.getK8SSystemEventInfoList()) {
            if (info.getEventName().equals(eventName)) {
                return info;
            }
        }
        return null;
    }

    /** @return the limits on the counts of entities under a manager of the type, by counted entity type */
    public Map<ObjectType, EntityLimitEventInfo> getLimitsBasedInfoForManager(ObjectType managerType) {
        Map<ObjectType, EntityLimitEventInfo> limits = new LinkedHashMap<>();
        for (EntityLimitEventInfo info : PROPERTIES.getEntityLimitEventInfoList()) {
            if (info.getAnchorEntityType() == managerType) {
                limits.put(info.getSupportedEntityType(), info);
            }
        }
        return limits;
    }

    private static ProblemEventProperties load() {
        ProblemEventProperties.Builder properties = ProblemEventProperties.newBuilder();
        if (ProblemEventPropertiesData.class.getClassLoader().getResource(RESOURCE) == null) {
            logger.warn("No resource {}: no event type properties", RESOURCE);
            return properties.build();
        }
        try {
            TextFormat.merge(CommonUtils.loadResource(RESOURCE), properties);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read or parse " + RESOURCE, e);
        }
        return properties.build();
    }
}
