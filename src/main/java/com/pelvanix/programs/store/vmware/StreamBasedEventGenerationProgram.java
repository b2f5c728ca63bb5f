package com.pelvanix.programs.store.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.grid.utils.FastPathUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.BaseProblem;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.EventPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBPoolDownEventMapper;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBPoolEmptyEventMapper;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBPoolMemberDownEventMapper;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBPoolMemberVMDownEventMapper;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBServiceNodeIpNotFoundEventMapper;
import com.pelvanix.programs.store.genericdevice.genericlb.events.LBServiceNodeMultipleNicFoundEventMapper;
import com.pelvanix.programs.store.vmware.nsx.events.HostHealthStatusEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.EntityLimitExceededEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.NSXTBGPNeighbourStateEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.NSXTDoubleVlanEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.NSXTMtuMismatchEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.NSXTSwitchIpfixEnabledEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.NSXTVcNotAddedEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.VMCEntityLimitExceededEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.VeloCloudEdgeLocationNotSetEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.VelocloudEdgeDownEventMapper;
import com.pelvanix.programs.store.vmware.nsxt.events.VelocloudLinkDownEventMapper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Program to generate events from published messages. This program
 * supports closure of the event as well.
 * For messages processed at HIGH priority, fast path sdms are generated for
 * opened events and for closed real time events.
 */
public class StreamBasedEventGenerationProgram extends BaseSDMProcessor {

    public static final String DEFAULT = "default";
    /**
     * Every open event passed in is returned, so a CLOSE closes all open events under the
     * bookmark, whatever their age or the given time.
     */
    private final EventManager.CloseStrategy closeAllStrategy = (openEvents, currentTime) -> openEvents;
    public static final String DEFAULT_NAMESPACE = "STREAM_BASED_EVENT_NAMESPACE";
    //maps event OT with their corresponding mapper
    private static final Map<ObjectType, BaseEventMapper> eventMappers = new HashMap<>();
    /**
     * Holds raw ObjectType numbers rather than enum values, because execute checks it against the
     * int event type read from the payload.
     */
    private static final Set<Integer> updateRelatedEntityEventsOTs = new HashSet<>();
    private EventManager eventManager;

    static {
        //This mapper would be applicable to both old events and real time events.
        eventMappers.put(ObjectType.NSXTMtuMismatchEvent, new NSXTMtuMismatchEventMapper());
        eventMappers.put(ObjectType.NSXTVcNotAddedEvent, new NSXTVcNotAddedEventMapper());
        eventMappers.put(ObjectType.NSXTDoubleVlanTaggingEvent, new NSXTDoubleVlanEventMapper());
        eventMappers.put(ObjectType.LBPoolDownEvent, new LBPoolDownEventMapper());
        eventMappers.put(ObjectType.LBPoolEmptyEvent, new LBPoolEmptyEventMapper());
        eventMappers.put(ObjectType.LBPoolMemberDownEvent, new LBPoolMemberDownEventMapper());
        eventMappers.put(ObjectType.LBPoolMemberVMDownEvent, new LBPoolMemberVMDownEventMapper());
        eventMappers.put(ObjectType.LBServiceNodeMultipleNicFoundEvent, new LBServiceNodeMultipleNicFoundEventMapper());
        eventMappers.put(ObjectType.LBServiceNodeIPNotFoundEvent, new LBServiceNodeIpNotFoundEventMapper());
        eventMappers.put(ObjectType.NSXTSwitchIpfixEnabledEvent, new NSXTSwitchIpfixEnabledEventMapper());
        eventMappers.put(ObjectType.VeloCloudEdgeDownEvent, new VelocloudEdgeDownEventMapper());
        eventMappers.put(ObjectType.VeloCloudEdgeLocationNotSetEvent, new VeloCloudEdgeLocationNotSetEventMapper());
        eventMappers.put(ObjectType.VeloCloudLinkDownEvent, new VelocloudLinkDownEventMapper());
        // Several limit event types share the EntityLimitExceededEventMapper class; each entry
        // gets its own instance.
        eventMappers.put(ObjectType.VMCVMLimitExceededEvent, new EntityLimitExceededEventMapper());
        eventMappers.put(ObjectType.VMCHostLimitExceededEvent, new EntityLimitExceededEventMapper());
        eventMappers.put(ObjectType.NSXTBGPNeighbourStateEvent, new NSXTBGPNeighbourStateEventMapper());
        eventMappers.put(ObjectType.VMCHostPerClusterLimitExceededEvent, new EntityLimitExceededEventMapper());
        eventMappers.put(ObjectType.VMCVMPerHostLimitExceededEvent, new EntityLimitExceededEventMapper());
        eventMappers.put(ObjectType.VMCClusterLimitExceededEvent, new EntityLimitExceededEventMapper());
        eventMappers.put(ObjectType.HostUnHealthyEvent, new HostHealthStatusEventMapper());

        // The capacity threshold event uses VMCEntityLimitExceededEventMapper, not the mapper
        // shared by the other VMC limit events.
        eventMappers.put(ObjectType.VMCCapacityThresholdBreachEvent, new VMCEntityLimitExceededEventMapper());

        // Only the types listed here get their related entities refreshed when the bookmark
        // already has an open event.
        updateRelatedEntityEventsOTs.add(ObjectType.NatRuleLargeSubnetEvent.getNumber());
    }


    @Override
    protected boolean doStart() {
        // If the base start fails, no EventManager is created and start reports failure.
        boolean ret = super.doStart();
        if (!ret) return false;

        eventManager = new EventManager(configStore);
        return true;
    }

    /**
     * Execute method for Stream based events.
     * <p>
     * The sdm received should have exactly 1 payload which should act as CustomEventInfo.
     * If the operation is CLOSE, the events for the bookmark are closed, else an event is opened.
     * The sdm should have an anchor key, and a manager key for opening an event.
     *
     * @param inputSDM SelfDescribingMessageDO
     * @return Optional<ImmutableList < SelfDescribingMessageDO>>
     * @throws Exception when the payload cannot be parsed or the event cannot be created, opened, closed or updated.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        //the sdm received should have exactly 1 payload which should act as CustomEventInfo
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            // Zero payloads and more than one are both rejected, because only the payload at index
            // 0 is parsed below.
            logger.error("Payloads size unexpected {} event type {} customer {}", inputSDM.getPayloadsCount(), inputSDM.getType(), inputSDM.getCustomerId());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        CustomEventInfo customEventInfo = CustomEventInfo.parseFrom(payload);

        //if the operation is CLOSE, the events are closed, else an event is opened
        //sdm should have anchor key, and manager key for opening
        String namespace = customEventInfo.hasNamespace() ? customEventInfo.getNamespace() : DEFAULT_NAMESPACE;
        // hasDbEvent is checked so that an explicit false is honoured; an unset field defaults to
        // true.
        boolean dbEvent = customEventInfo.hasDbEvent() ? customEventInfo.getDbEvent() : true;
        int eventObjectType = customEventInfo.getEventObjectType();
        CustomEventInfo.OperationType eventOperation = customEventInfo.getEventOperation();
        String anchorKey = customEventInfo.getAnchorKey();
        // The anchor is required for both CLOSE and open, because the default bookmark key is
        // built from it.
        if (NullOrEmpty.isTrue(anchorKey)) {
            logger.error("Anchor entity not specified for this event type {} customer {}. Skipping the SDM.", inputSDM.getType(), inputSDM.getCustomerId());
            return Optional.absent();
        }
        long timestamp = customEventInfo.getTimestamp();
        ModelKey anchorMk = ModelKey.create(anchorKey);
        // The name may be null when the lookup fails; the reference is still built.
        final Reference anchorRef = new Reference(anchorMk, getNameForReference(anchorMk, timestamp));
        //create bookMarkKey if not exists
        String bookMarkKey = customEventInfo.hasBookmarkKey() ?
                customEventInfo.getBookmarkKey() :
                makeBookMarkKey(anchorKey, eventObjectType);
        List<SelfDescribingMessageDO> outSDMS = Lists.newArrayList();

        if (CustomEventInfo.OperationType.CLOSE.equals(eventOperation)) {
            logger.info("Closing all events for bookmark {} namespace {} timestamp {}", bookMarkKey, namespace, timestamp);
            //get the events to close for fast path closure sdm generation
            final Set<IEvent> events = eventManager.getEventWithBookmarkKey(inputSDM.getCustomerId(), namespace, bookMarkKey);
            eventManager.closeEvents(anchorRef.getModelKey()
                    .getCustomerId(), namespace, bookMarkKey, timestamp, closeAllStrategy,
                    dbEvent);

            //fast path for closure events is only generated when this message is processed at HIGH priority
            logger.info("Generating event closure sdms for real time events");
            // At other priorities the events are still closed, but no fast-path SDMs are produced.
            if (sdmPriority == SelfDescribingMessageDO.Priority.HIGH) {
                for (final IEvent event : events) {
                    //fast path for closure events should only be generated for real time events.
                    if (!event.isRealTimeEvent()) continue;
                    //generate sdm for event closure for fast path.
                    final SelfDescribingMessageDO fastPathEventSDM = FastPathUtils.generateFastPathEventClosureSDM(
                            new ModelKey.WithTime(event.getModelKey(), timestamp), event,
                            inputSDM.getTimestamp());
                    logger.info("Adding sdm for event closure with model Key {}, collector arrival time {}, timestamp {}",
                            event.getModelKey().getKey(), inputSDM.getTimestamp(), timestamp);
                    outSDMS.add(fastPathEventSDM);
                }
            }

        } else {
            //manager ref required for events
            String managerKey = customEventInfo.getManagerKey();
            // A manager is required only when opening; CLOSE does not read it.
            if (NullOrEmpty.isTrue(managerKey)) {
                logger.error("Manager not specified for this event type {} customer {}. Skipping the SDM.", inputSDM.getType(), inputSDM.getCustomerId());
                return Optional.absent();
            }
            ModelKey managerMk = ModelKey.create(managerKey);
            final Reference managerRef = new Reference(managerKey, getNameForReference(managerMk, timestamp));
            // The type number must map to a BaseProblem subclass with a no-arg constructor;
            // otherwise the cast or instantiation throws out of execute.
            Class eventClass = ModelObjectMapper.getClassForId(eventObjectType);
            BaseProblem baseProblem = (BaseProblem) eventClass.newInstance();
            baseProblem.setEntityType(ObjectType.valueOf(eventObjectType));
            //set whether the event corresponding to problem is real time event, i.e. processed at HIGH priority.
            baseProblem.setRealTimeEvent(sdmPriority == SelfDescribingMessageDO.Priority.HIGH);
            // Basic fields are set before the payload mapper runs, so the mapper gets an event
            // that already has its anchor, manager and related entities.
            populateBasicFieldsForEvent(baseProblem, anchorRef, managerRef, customEventInfo.getRelatedKeysList(), timestamp);

            if (customEventInfo.hasPayload()) {
                processPayload(baseProblem, customEventInfo.getPayload(), eventObjectType);
            }
            logger.info("Opening an event for bookmark {} namespace {} timestamp {}", bookMarkKey, namespace, timestamp);
            boolean result = eventManager.openEvent(managerRef.getModelKey()
                    .getCustomerId(), namespace, bookMarkKey, baseProblem, dbEvent, sdmPriority);
            if (result) {
                logger.info("Generating Fast Path event sdm for stream event in for event with model {}",
                        baseProblem.getModelKey().getKey());
                //generate sdm for event trigger
                outSDMS.addAll(generateEventSDMS(baseProblem, EventPayload.TriggerType.OPEN, inputSDM.getTimestamp()));
            } else {
                //In this case an event with the same bookmark already exists and event trigger sdm will not be generated.
                //For the configured event types, the related entities of the existing event are updated
                //when they differ from the ones of the event created above.
                if (updateRelatedEntityEventsOTs.contains(eventObjectType)) {
                    updateEvent(inputSDM.getCustomerId(), namespace, bookMarkKey, baseProblem, inputSDM.getTimestamp());
                }
            }
            logger.info("Bookmark {} status {}", bookMarkKey, (result ? "NEW" : "EXISTING"));
        }

        // Once the input passes validation, a present list is returned even when it is empty.
        return Optional.of(ImmutableList.copyOf(outSDMS));
    }

    /**
     * Given an event with new property values, this method updates the related entities of the existing event
     * with the ones of the newEventPayload.
     * This will only be called in invocation where the event doesn't get opened because of the presence of an already existing event.
     *
     * @param customerId        - customer id.
     * @param namespace         - namespace for event grouping.
     * @param bookMarkKey       - key
     * @param newEventPayload   - payload to compare with existing event to check if the event needs to updated.
     * @param messageTimestamp  - timestamp of received message
     * @throws Exception -exception thrown
     */
    private void updateEvent(int customerId, String namespace, String bookMarkKey, BaseProblem newEventPayload, long messageTimestamp) throws Exception {
        Set<IEvent> events = eventManager.getEventWithBookmarkKey(customerId, namespace, bookMarkKey);

        // A missing event is only logged, because the open call reported that one already exists.
        if (NullOrEmpty.isTrue(events)) {
            logger.warn("No event exists with namespace {} and bookmark {}", namespace, bookMarkKey);
            return;
        }
        if (events.size() != 1) {
            // More than one event for a bookmark is treated as a broken state and thrown out of
            // execute.
            throw new IllegalStateException(String.format("Only one event should exist for bookmark key=%s and customer=%s", bookMarkKey, customerId));
        }
        IEvent event = events.iterator().next();
        // Events that are not BaseEvent instances are left unchanged.
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) event;
            logger.info("Size of related entities in baseEvent {} and baseProblem {}", baseEvent.getRelatedEntities().size(),
                    newEventPayload.getRelatedEntities().size());
            // This is a full equality check on the related entities. Any change in content
            // triggers a store, not only a change in count.
            if (!baseEvent.getRelatedEntities().equals(newEventPayload.getRelatedEntities())) {
                logger.info("Updating and storing event due to change in count of related entities for event {}", event.getModelKey());
                baseEvent.setRelatedEntities(newEventPayload.getRelatedEntities());
                eventManager.updateEvent(baseEvent, messageTimestamp);
            }
        }
    }


    /**
     * This method fetches the name of the canonical object for the given modelKey.
     *
     * @param mk        ModelKey for the canonical Object whose name needs to be returned.
     * @param timestamp timestamp of the snapshot for which we fetch the name of this canonical object.
     * @return Name of the object or null if it cannot be found.
     */
    private String getNameForReference(ModelKey mk, long timestamp) {
        try {
            // Blocks on the async lookup. Any failure is swallowed and yields a null name, so
            // event creation still goes on.
            return ConfigStoreUtils.retrieveNameAsync(configStore, mk, timestamp).get();
        } catch (Exception e) {
            logger.warn("Failed to fetch name for model key {}", mk);
        }
        return null;
    }

    /**
     * extract and map payload
     *
     * @param baseProblem     BaseProblem
     * @param payload         ByteString
     * @param eventObjectType int
     */
    private void processPayload(BaseProblem baseProblem, ByteString payload, int eventObjectType) {

        // ObjectType.valueOf returns null for an unknown number, and HashMap.get(null) then
        // returns null, so such types take the no-mapper branch.
        BaseEventMapper baseEventMapper = eventMappers.get(ObjectType.valueOf(eventObjectType));
        if (baseEventMapper != null) {
            logger.info("Calling mapper {}", baseEventMapper.getClass());
            baseEventMapper.map(baseProblem, payload);
        } else {
            logger.info("No Mapper found for eventtype {}", eventObjectType);
        }
    }

    /**
     * For example, anchor "k1" and type 1203 give the bookmark "k1-1203".
     */
    private String makeBookMarkKey(String anchorMK, int eventOt) {
        return anchorMK + "-" + eventOt;
    }

    private void populateBasicFieldsForEvent(BaseProblem event, Reference anchor, Reference managerRef, List<String> relatedEntities, long timestamp) {
        // A null list counts as empty, and duplicate keys collapse in the set. Each key costs one
        // name lookup.
        Set<Reference> relatedEntitiesRefs = CollectionUtils.emptyIfNull(relatedEntities).stream().map(ModelKey::create).map(mk -> new Reference(mk, getNameForReference(mk, timestamp))).collect(Collectors.toSet());
        // A new GUID is made on every call, even when the bookmark already has an open event.
        event.setObjectGuid(UUID.randomUUID().toString());
        event.setEventType(ObjectType.PROBLEM);
        event.setManager(managerRef);
        event.addAnchorEntity(anchor);
        event.addRelatedEntities(relatedEntitiesRefs);
        // Anchor and manager are also related entities, so they are part of the comparison in
        // updateEvent.
        event.addRelatedEntity(anchor);
        event.addRelatedEntity(managerRef);
        event.setTimestampInMs(timestamp);
    }
}
