/*
 * Turns UPDATE change events on a system's denormalised property group into infrastructure change
 * events that carry a readable message. process filters the event, fetches the configured property
 * change, and requires at least one added or deleted collection entry. It then asks the subclass's
 * getCustomEventAndMessage for the concrete event and message, based only on those two counts. The
 * cluster processor tells creation, expansion and contraction apart, reading the stored system
 * object from just before the event to detect creation. The proxy processor tells registration
 * from de-registration, and in every processed case the raw property change is copied onto the
 * returned event.
 */
package com.pelvanix.events.change;

import static com.pelvanix.events.change.ChangeEventProcessorUtils.getEventMessage;
import static com.pelvanix.events.change.ProcessorResult.SKIP_RESULT;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.niinfra.NIClusterChangeEvent;
import com.pelvanix.model.core.events.niinfra.NIClusterCreateEvent;
import com.pelvanix.model.core.events.niinfra.NISystemProxyChangeEvent;
import com.pelvanix.model.core.events.niinfra.NiInfraChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.NISystemDO;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class NISystemChangeEventProcessor extends BaseChangeEventProcessor {
    private static final String CLUSTER_CREATED_MSG = "Cluster created";
    private static final String CLUSTER_EXPANDED_MSG = "Cluster expanded";
    private static final String CLUSTER_CONTRACTED_MSG = "Cluster contracted";
    private static final String PROXY_ADDED_MSG = "Collector registered with Platform";
    private static final String PROXY_REMOVED_MSG = "Collector de-registered with Platform";

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
            List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();

        // Both conditions must hold: the event is an update, and it belongs to the _denorm
        // property group.
        if (changeEvent.getEventType() != ChangeEventType.UPDATE
                || !changeEvent.getPropertyGroup().equals(BaseCoreEntity.PropertyName._denorm.name())) {
            return SKIP_RESULT;
        }

        ModelKey systemMK = ModelKey.create(changeEvent.getModelKey());
        Reference entityRef = new Reference(systemMK);
        PropertyChange change = selectConfiguredPropertyChange(changeEvent);
        // Also skips when this processor has no property path configured, even if a change was
        // found.
        if (change == null || NullOrEmpty.isTrue(getPropertyPath())) {
            logger.warn("Mandatory prop path {} not found ", getPropertyPath());
            return SKIP_RESULT;
        }

        // Only the counts are passed on; the subclasses never see which members changed.
        int addedToCollection = change.getAddedToCollectionCount();
        int deletedFromCollection = change.getDeletedFromCollectionCount();
        if (addedToCollection == 0 && deletedFromCollection == 0) {
            logger.warn("no reference change found prop path {} in changeEvent {}", getPropertyPath(), changeEvent);
            return SKIP_RESULT;
        }

        Pair<NiInfraChangeEvent, String> eventAndMsg;
        // Any exception from the subclass, including a failed config store read or the proxy
        // processor's error branch, turns into a logged skip.
        try {
            eventAndMsg = getCustomEventAndMessage(addedToCollection, deletedFromCollection, systemMK,
                    changeEvent.getEvtTimestamp(), configStore);
        } catch (Exception e) {
            logger.error("unable to determine event type for change: {}", change, e);
            return SKIP_RESULT;
        }

        NiInfraChangeEvent event = eventAndMsg.getLeft();
        String msg = eventAndMsg.getRight();

        // The full change, member keys included, is attached before the base fields are filled.
        event.addChangedProperty(getPropertyChangeForCustomEvent(change));
        updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of(entityRef), msg, ObjectType.CHANGE,
                changeEvent.getNewTimestamp());

        logger.info(getEventMessage(event));
        result.setResult(ProcessorResult.Result.PROCESSED);
        result.addEvent(event);
        result.addProcessedPropertyPath(getPropertyPath());
        return result;
    }

    /**
     * Copies the protobuf change into the model's own PropertyChange field by field; the
     * collection lists become HashSets, so their order is lost and duplicate keys collapse.
     */
    private com.pelvanix.model.core.events.PropertyChange getPropertyChangeForCustomEvent(PropertyChange change) {
        com.pelvanix.model.core.events.PropertyChange p = new com.pelvanix.model.core.events.PropertyChange();
        p.setPropertyChangeType(change.getPropertyChangeType());
        p.setPropertyPath(change.getPropertyPath());
        p.setOldValue(change.getOldValue());
        p.setNewValue(change.getNewValue());
        p.setAddedToCollection(Sets.newHashSet(change.getAddedToCollectionList()));
        p.setDeletedFromCollection(Sets.newHashSet(change.getDeletedFromCollectionList()));
        return p;
    }

    /**
     * Called only when at least one of the two counts is above zero. It returns the event to emit
     * and its message, or throws to make process skip.
     */
    public abstract Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(int addedToCollection,
            int deletedFromCollection, ModelKey systemMK, long evtTime, ConfigStore configStore) throws Exception;

    public static class NIClusterChangeEventProcessor extends NISystemChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(int addedToCollection,
                int deletedFromCollection, ModelKey systemMK, long evtTime, ConfigStore configStore) throws Exception {
            NiInfraChangeEvent event = new NIClusterChangeEvent();
            String msg;
            // Add-only case: when the system had exactly one platform node before the event, the
            // change counts as cluster creation. For example, 1 existing node plus 2 added gives
            // NIClusterCreateEvent with "Cluster created"; 3 existing plus 1 added, or a missing
            // prior object (count 0), gives an expansion.
            if (addedToCollection > 0 && deletedFromCollection == 0) {
                if (1 == existingPlatformCount(configStore, systemMK, evtTime)) {
                    msg = CLUSTER_CREATED_MSG;
                    event = new NIClusterCreateEvent();
                } else {
                    msg = CLUSTER_EXPANDED_MSG;
                }
            } else if (addedToCollection == 0 && deletedFromCollection > 0) {
                msg = CLUSTER_CONTRACTED_MSG;
            } else {
                // Mixed case: the larger count wins, and a tie counts as contraction; for example,
                // 2 added and 2 deleted gives "Cluster contracted".
                msg = addedToCollection > deletedFromCollection ?
                        CLUSTER_EXPANDED_MSG :
                        CLUSTER_CONTRACTED_MSG;
            }
            return Pair.of(event, msg);
        }

        /**
         * Blocks on the async read with get(), and counts a missing prior object as zero nodes;
         * both creation checks depend on this value.
         */
        private int existingPlatformCount(ConfigStore configStore, ModelKey systemMK, long evtTime) throws Exception {
            // we are looking into old state of platform, so look into old denorm version(-1).
            long time = evtTime - 1;
            NISystemDO systemDO = ConfigStoreUtils.<NISystemDO>retrieveDenormObjectAsync(configStore, systemMK,
                    NISystemDO.newBuilder(), time).get();
            return systemDO != null ? systemDO.getPlatformNodesCount() : 0;

        }

    }

    public static class NISystemProxyChangeEventProcessor extends NISystemChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(int addedToCollection,
                int deletedFromCollection, ModelKey systemMK, long evtTime, ConfigStore configStore) throws Exception {
            String msg;
            // Additions take priority, so a change that both adds and removes proxies is reported
            // as a registration.
            if (addedToCollection > 0) {
                msg = PROXY_ADDED_MSG;
            } else if (deletedFromCollection > 0) {
                msg = PROXY_REMOVED_MSG;
            } else {
                // should not be here
                logger.error("Not able to determine event for Proxy Change addProxyCount{}, removeProxyCount{}",
                        addedToCollection, deletedFromCollection);
                // process has already rejected changes with zero added and zero deleted entries,
                // so this branch is reached only if called directly; process catches the exception
                // and skips.
                throw Throwables.propagate(new RuntimeException("Not able to determine event for Proxy Change"));
            }

            // Registration and de-registration both use the same event class and differ only in
            // their message.
            return Pair.of((NiInfraChangeEvent) new NISystemProxyChangeEvent(), msg);
        }
    }
}
