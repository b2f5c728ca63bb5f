/*
 * Turns an update change event for a model entity into a single entity-properties change event
 * that lists the entity's changed properties. process rejects event types other than UPDATE and
 * object types the data model excludes. It builds the output event through the overridable
 * getChangeEvent hook, then copies each property change onto it according to its change type, and
 * adds any referenced entities as related entities. Members of reference collections first pass
 * through filterEntities, which drops keys whose entity has no name in the config store. An event
 * left with no changed properties is skipped instead of being emitted.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RawChangeEventProcessor extends BaseChangeEventProcessor {

    public static final String OBJECT_CONSTANT = "OBJECT";
    /**
     * Config key whose values list the property paths that are never copied onto the emitted
     * event.
     */
    private static final String SKIP_FIELDS = "skipFields";

    @Override
    public ProcessorResult process(ChangeEvent changeEvent,
                                   ConfigStore configStore,
                                   DataModel dataModel,
                                   List<SelfDescribingMessageDO> out) {

        ProcessorResult result = new ProcessorResult();
        // Only UPDATE events are handled; every other event type returns the shared skip result.
        if (changeEvent.getEventType() != ChangeEventType.UPDATE) {
            return ProcessorResult.SKIP_RESULT;
        }
        ModelKey entityMk = ModelKey.create(changeEvent.getModelKey());
        ObjectType oType = ObjectType.forNumber(entityMk.getObjectType());
        if (!dataModel.shouldCreateChangeEvent(oType)) {
            return ProcessorResult.SKIP_RESULT;
        }
        // Subclasses override getChangeEvent to emit a more specific event type, and the rest of
        // the processing is shared.
        EntityPropertiesChangeEvent event = getChangeEvent();

        Reference entityRef = new Reference(entityMk);
        // The updated entity's reference fills both entity sets passed here, and the message uses
        // the object type's display name.
        updateBaseEventFields(event,
                ImmutableSet.of(entityRef),
                ImmutableSet.of(entityRef),
                String.format("Entity type %s properties updated",
                        getOTDisplayName(oType)),
                ObjectType.CHANGE, changeEvent.getNewTimestamp());
        event.setEntity(entityRef);

        for (PropertyChange pc : changeEvent.getChangeList()) {
            // A skipped path is neither added to the event nor recorded as processed.
            if (getKeyValues(SKIP_FIELDS).contains(pc.getPropertyPath())) {
                logger.info("Skipping field for property change {}", pc.getPropertyPath());
                continue;
            }
            com.pelvanix.model.core.events.PropertyChange p =
                    new com.pelvanix.model.core.events.PropertyChange();
            p.setPropertyChangeType(pc.getPropertyChangeType());
            p.setPropertyPath(pc.getPropertyPath());
            // A change type other than the four handled below falls through: it is not added to
            // the event and not recorded as processed.
            if (pc.getPropertyChangeType() == PropertyChangeType.PROP_PRIMITIVE) {
                p.setOldValue(pc.getOldValue());
                p.setNewValue(pc.getNewValue());
                event.addChangedProperty(p);
                result.addProcessedPropertyPath(pc.getPropertyPath());
            } else if (pc.getPropertyChangeType() == PropertyChangeType.PROP_PRIMITIVE_COLLECTION) {
                p.setAddedToCollection(Sets.newHashSet(pc.getAddedToCollectionList()));
                p.setDeletedFromCollection(Sets.newHashSet(pc.getDeletedFromCollectionList()));
                event.addChangedProperty(p);
                result.addProcessedPropertyPath(pc.getPropertyPath());
            } else if (pc.getPropertyChangeType() == PropertyChangeType.PROP_REFERENCE) {
                p.setOldValue(pc.getOldValue());
                p.setNewValue(pc.getNewValue());
                event.addChangedProperty(p);
                // Each non-empty old or new value of a reference change is read as a model key and
                // becomes a related entity, so clearing a reference from A to empty adds only A.
                if (NullOrEmpty.isFalse(pc.getOldValue())) {
                    event.addRelatedEntity(new Reference(ModelKey.create(pc.getOldValue())));
                }
                if (NullOrEmpty.isFalse(pc.getNewValue())) {
                    event.addRelatedEntity(new Reference(ModelKey.create(pc.getNewValue())));
                }
                result.addProcessedPropertyPath(pc.getPropertyPath());
            } else if (pc.getPropertyChangeType() == PropertyChangeType.PROP_REFERENCE_COLLECTION) {
                // Both collections are filtered at the event's timestamp. Keys of entities the
                // config store does not name are dropped from the change and from the related
                // entities.
                Set<String> addedToCollection = filterEntities(Sets.newHashSet(pc.getAddedToCollectionList()), configStore,
                                                               event.getTimestampInMs());
                Set<String> deletedFromCollection =
                        filterEntities(Sets.newHashSet(pc.getDeletedFromCollectionList()), configStore,
                                       event.getTimestampInMs());

                p.setAddedToCollection(addedToCollection);
                p.setDeletedFromCollection(deletedFromCollection);
                for (String s : addedToCollection) {
                    event.addRelatedEntity(new Reference(ModelKey.create(s)));
                }

                for (String s : deletedFromCollection) {
                    event.addRelatedEntity(new Reference(ModelKey.create(s)));
                }
                // The change is kept only if some key survived filtering, but its path is recorded
                // as processed either way. For example, a single added key that is filtered out
                // gives no changed property but still gives a processed path.
                if (NullOrEmpty.isFalse(addedToCollection) ||
                        NullOrEmpty.isFalse(deletedFromCollection)) {
                    event.addChangedProperty(p);
                }
                result.addProcessedPropertyPath(pc.getPropertyPath());
            }
        }

        event.setAuditLogInfo(AuditLogUtils.transformAuditLogTransferObjectToEntity(changeEvent
                .getAuditLogsList()));

        // Returning the skip result here discards the processed paths gathered in result. An
        // update whose only change is to a skipped field, for example, ends here.
        if (event.getChangedProperties().size() == 0) {
            logger.info("Skipping event {} as there are no changed properties",
                    ChangeEventProcessorUtils.getEventMessage(event));
            return ProcessorResult.SKIP_RESULT;
        }
        result.setResult(ProcessorResult.Result.PROCESSED);
        logger.info(ChangeEventProcessorUtils.getEventMessage(event));
        result.addEvent(event);
        return result;
    }

    // Keeps only the keys whose entity still has a name in the config store.
    private Set<String> filterEntities(Set<String> stringMks, ConfigStore configStore,
                                       Long timestamp) {
        // Lookups run one key at a time and each one blocks on its future. An exception from any
        // lookup ends the loop, and the keys accepted before it are still returned.
        Set<String> filteredKeys = new HashSet<>();
        try {
            for (String s : stringMks) {
                String name = ConfigStoreUtils.retrieveNameAsync(configStore,
                        ModelKey.create(s), timestamp).get();
                if (NullOrEmpty.isFalse(name)) {
                    filteredKeys.add(s);
                    continue;
                }
                logger.warn("Skipping {}, as the entity absent in configStore", s);
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while filtering entities");
        }
        return filteredKeys;
    }

    /**
     * Factory hook called once per processed event; this version returns a plain entity-properties
     * change event.
     */
    protected EntityPropertiesChangeEvent getChangeEvent() {
        return new EntityPropertiesChangeEvent();
    }
}
