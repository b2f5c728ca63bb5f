package com.pelvanix.model.core.system.change;

import com.pelvanix.model.core.system.DiffObject;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds change events from diffs, and the SDMs that carry change events to other programs.
 */
public class ChangeEventUtils {

    /** SDM type of a message carrying one change event. */
    public static final String CHANGE_SDM_TYPE = "com.pelvanix.model.change";

    private final Logger logger;

    public ChangeEventUtils(Logger logger) {
        this.logger = logger;
    }

    /**
     * Builds the change event of one entity in one property group. A diff of an entity that did
     * not exist before is a CREATE, otherwise an UPDATE; each changed path becomes a property
     * change.
     */
    public ChangeEvent createChangeEvent(String propertyGroup, ModelKey modelKey, long oldTimestamp,
                                         long newTimestamp, DiffResult diffResult) {
        ChangeEvent.Builder builder = ChangeEvent.newBuilder()
                .setEventType(diffResult.isExists() ? ChangeEventType.UPDATE : ChangeEventType.CREATE)
                .setModelKey(modelKey.getKey())
                .setPropertyGroup(propertyGroup)
                .setEvtTimestamp(newTimestamp)
                .setOldTimestamp(oldTimestamp)
                .setNewTimestamp(newTimestamp);
        for (DiffObject diff : diffResult.getDiffObjects()) {
            builder.addChange(toPropertyChange(diff));
        }
        ChangeEvent event = builder.build();
        logger.debug("Change event for {} in {} since {}: {} changes", modelKey, propertyGroup, oldTimestamp,
                event.getChangeCount());
        return event;
    }

    private static PropertyChange toPropertyChange(DiffObject diff) {
        PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(diff.getPath());
        Object oldValue = diff.getOldValue();
        Object newValue = diff.getNewValue();
        if (oldValue instanceof Collection || newValue instanceof Collection) {
            List<Object> oldMembers = oldValue instanceof Collection ? new ArrayList<>((Collection<?>) oldValue) : new ArrayList<>();
            List<Object> newMembers = newValue instanceof Collection ? new ArrayList<>((Collection<?>) newValue) : new ArrayList<>();
            boolean references = false;
            for (Object member : newMembers) {
                if (!oldMembers.contains(member)) {
                    change.addAddedToCollection(memberValue(member));
                    references |= modelKeyOf(member) != null;
                }
            }
            for (Object member : oldMembers) {
                if (!newMembers.contains(member)) {
                    change.addDeletedFromCollection(memberValue(member));
                    references |= modelKeyOf(member) != null;
                }
            }
            change.setPropertyChangeType(references ? PropertyChangeType.PROP_REFERENCE_COLLECTION
                    : PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
            return change.build();
        }
        boolean isObject = oldValue instanceof Map || newValue instanceof Map;
        change.setPropertyChangeType(isObject ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
        if (oldValue != null) {
            change.setOldValue(String.valueOf(oldValue));
        }
        if (newValue != null) {
            change.setNewValue(String.valueOf(newValue));
        }
        return change.build();
    }

    /** A collection member as the change writes it: a reference as its model key string, a value as its text. */
    private static String memberValue(Object member) {
        ModelKey modelKey = modelKeyOf(member);
        return modelKey != null ? modelKey.getKey() : String.valueOf(member);
    }

    /** The model key of a reference (a member read from JSON with a "modelKey" object), or null. */
    private static ModelKey modelKeyOf(Object member) {
        Object key = member instanceof Map ? ((Map<?, ?>) member).get("modelKey") : null;
        if (!(key instanceof Map)) {
            return null;
        }
        Map<?, ?> parts = (Map<?, ?>) key;
        if (!(parts.get("customerId") instanceof Number) || !(parts.get("objectType") instanceof Number)
                || !(parts.get("objectId") instanceof Number)) {
            return null;
        }
        return ModelKey.create(((Number) parts.get("customerId")).intValue(),
                ((Number) parts.get("objectType")).intValue(), ((Number) parts.get("objectId")).longValue());
    }

    /**
     * The same, with the given hash key and SDM type in place of the entity key and the change type.
     */
    public static List<SelfDescribingMessageDO> convertChangeEventsToSDMs(String sdmProcessorInstanceId,
                                                                         String hashKey, String type,
                                                                         List<ChangeEvent> changeEvents) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : convertChangeEventsToSDMs(sdmProcessorInstanceId, changeEvents)) {
            sdms.add(sdm.toBuilder().setHashKey(hashKey).setType(type).build());
        }
        return sdms;
    }

    /**
     * Wraps each change event in an SDM of type {@value #CHANGE_SDM_TYPE}, keyed and addressed by
     * the changed entity's model key.
     */
    public static List<SelfDescribingMessageDO> convertChangeEventsToSDMs(String sdmProcessorInstanceId,
                                                                         List<ChangeEvent> changeEvents) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (ChangeEvent event : changeEvents) {
            ModelKey modelKey = ModelKey.create(event.getModelKey());
            sdms.add(SelfDescribingMessageDO.newBuilder()
                    .setSourceId(sdmProcessorInstanceId)
                    .setCustomerId(modelKey.getCustomerId())
                    .setTimestamp(event.getEvtTimestamp())
                    .setHashKey(event.getModelKey())
                    .setType(CHANGE_SDM_TYPE)
                    .addPayloads(event.toByteString())
                    .build());
        }
        return sdms;
    }
}
