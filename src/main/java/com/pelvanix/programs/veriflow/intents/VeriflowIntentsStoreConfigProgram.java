/*
 * Processes one Veriflow intent result per call: it resolves the intent, maps the result JSON to
 * events with a type-specific mapper, and reconciles those events with the ones opened for the
 * same intent on earlier runs. transform drops events for unsupported device types, keeps at most
 * 25 after sorting by GUID, names their anchors, makes each GUID intent-specific and links the
 * intent. It opens events that do not yet exist, closes every event in the old bookmarks that is
 * missing from the new set, stores the new set for the next run, and marks intent verification
 * completed. The per-intent bookmark row in the key-value store is the state shared across runs.
 * transform returns an empty list on every path that does not throw.
 */
package com.pelvanix.programs.veriflow.intents;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IVObject;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.IntentProcessingState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.intent.BaseIntentCoreEntity;
import com.pelvanix.programs.alerts.AlertModel;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * Maps Veriflow intent SDMs to events, opens the new ones and closes those that are no longer reported.
 */

public class VeriflowIntentsStoreConfigProgram extends BaseVeriflowIntentsStoreConfigProgram {

    public static final String VERIFLOW_EVENTS_NAMESPACE = "VeriflowEventsNamespace";
    /**
     * A bookmark key is this prefix plus the intent entity type and entity id, so each intent
     * keeps its own set of open events.
     */
    public static final String VERIFLOW_EVENTS_BOOK_MARKS_PREFIX = "VeriflowEventsBookMarksForClosing" + "-";
    /**
     * Upper bound on events handled per run; events past it are neither opened nor bookmarked, so
     * a previously bookmarked event among them is closed in the delta step.
     */
    public static final int EVENT_THROTTLING_MAX_COUNT = 25;
    private final AlertModel alertModel =  AlertModel.getInstance();

    @Override
    protected List<IEntity> transform(BaseIntentCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        BaseEntity veriflowIntentEntity = newObj.getBaseVendorObject();
        String intentJson = veriflowIntentEntity.getEntityData();
        String entityType = veriflowIntentEntity.getEntityType();

        // The entity id is parsed as the intent model key below, so an empty one is rejected by
        // throwing, with the entity type as the message, instead of returning an empty list.
        if(NullOrEmpty.isTrue(veriflowIntentEntity.getEntityId())) {
            logger.error("Invalid model key for intent {}", entityType);
            throw new IllegalArgumentException(entityType);
        }
        ModelKey intentModelKey = ModelKey.create(veriflowIntentEntity.getEntityId());
        logger.info("Got intents SDM of size {} for event type {}, intent MK {}", intentJson.length(), entityType,  intentModelKey);

        IntentDO intentDO = getIntentDO(intentModelKey);

        //Check if there is an active intent of that name
        if(null == intentDO || !intentDO.hasEnabled() || !intentDO.getEnabled()) {
            logger.warn("Failed to find intent information for {}. Skipping alert evaluation", intentModelKey);
            return Collections.emptyList();
        }

        String intentName = intentDO.getName();
        logger.info("Found intent {} for intent mk {}", intentName, intentModelKey); //It is enabled

        BaseVeriflowIntentMapper mapper = createMapper(customerId, intentJson, entityType);
        if(mapper == null) {
            //just ignore this SDM
            logger.error("Unsupported intent type found in SDM {}", entityType);
            return Collections.emptyList();
        }

        // An empty result is not an early exit: with zero events, every event in the old bookmarks
        // is closed below and the bookmark row is deleted.
        List<IEvent> tempRetList = mapper.map();

        logger.info("Mapper returned {} events", tempRetList.size());
        if (tempRetList.size() > 0)
            logger.info("first entity is {}",tempRetList.get(0).getObjectGuid());

        // Object-type numbers of the device types supported for this customer;
        // isSupportedDeviceType checks event manager keys against them.
        List<Integer> supportedDeviceTypes = VfSnapshotUtils.getSupportedDeviceTypes(customerId, configStore).stream().map(s -> s.getNumber()).collect(Collectors.toList());
        List<IEvent> filteredRetList = tempRetList.stream().filter(s -> isSupportedDeviceType(s, supportedDeviceTypes)).collect(Collectors.toList());
        // Sorting by GUID before the cap makes the kept subset depend only on the GUIDs, so the
        // same input keeps the same events from run to run.
        Collections.sort(filteredRetList, Comparator.comparing(IVObject::getObjectGuid));
        if (filteredRetList.size() > 0)
            logger.info("first entity after filtering and sorting is {}",filteredRetList.get(0).getObjectGuid());

        //Filtering 25 alerts for throttling
        List<IEvent> mappedEventsReturnList = new ArrayList<>();
        // The counter starts at 1 and is checked after each add, so the loop stops once 25 events
        // are in the list; e.g. 40 filtered events leave the first 25 by GUID, while 10 leave all
        // 10.
        int counter = 1;
        for(IEvent iEvent : filteredRetList) {
            mappedEventsReturnList.add(iEvent);
            if(EVENT_THROTTLING_MAX_COUNT == counter) {
                break;
            }
            counter++;
        }

        logger.info("Post event rationing, we have {} events", mappedEventsReturnList.size());

        //Set anchor names
        setNamesForAnchorEntities(mappedEventsReturnList);

        //Fetch bookmarks list
        EventManager eventManager = new EventManager(configStore);
        // Collects the model keys of events that are open for this intent after this run, whether
        // newly opened or found to exist already.
        Set<ModelKey> newBookmarks = new HashSet<>();
        String bookMarkKey = VERIFLOW_EVENTS_BOOK_MARKS_PREFIX + veriflowIntentEntity.getEntityType() + veriflowIntentEntity.getEntityId();
        Set<ModelKey> oldBookMarks = new HashSet<>();

        // Old bookmarks are the union of the legacy EventManager entry and the key-value row. The
        // legacy entry is emptied here, so later runs read only the row. If this fails, the run
        // stops here and the stored bookmarks are kept for the next run.
        try {
            //This is for upgrade path
            //remove old key and read bookmarks without intent MK
            Set<EventManager.EventKeyHashable> oldBookMarksBeforeUpgrade = eventManager.getBookmarks(VERIFLOW_EVENTS_NAMESPACE, bookMarkKey, customerId);
            // Legacy bookmarks hold wrapped event keys, so each one is converted to a ModelKey
            // before being merged with the keys from the row.
            if(NullOrEmpty.isFalse(oldBookMarksBeforeUpgrade))
                oldBookMarks.addAll(oldBookMarksBeforeUpgrade.stream().map(bmk -> ModelKey.create(bmk.get().getEventModelKey())).collect(Collectors.toSet()));

            oldBookMarks.addAll(readVeriflowIntentBookmarks(VERIFLOW_EVENTS_NAMESPACE, bookMarkKey, customerId));
            //this is to clear old key which doesn't have intent MK
            eventManager.writeBookmarks(VERIFLOW_EVENTS_NAMESPACE, customerId, bookMarkKey, Collections.emptySet());
        } catch (Exception e) {
            logger.error("Failure while fetching old bookmarks", e);
            // Returning here also skips updateIntentProcessingState, so the intent keeps its
            // current processing state until a run gets past this read.
            return Collections.emptyList();
        }

        //Open and throttle events
        for (IEvent iEvent : mappedEventsReturnList) {
            // Done before the existence lookup so that the lookup uses the same intent-specific
            // GUID the event is opened with.
            adjustEventGuid(iEvent, intentModelKey.toString());
            // Runs after anchor naming, so the intent reference carries the name from the IntentDO
            // rather than a looked-up name.
            assignIntentInfoToEvent(iEvent, intentDO);

            //If the same event exists, then just update the new bookmark list and move on
            try {
                // Looks up an existing event by customer, adjusted GUID and event object type; a
                // null key means none is recorded.
                ModelKey mk = sessionUtils.getModelKey(customerId, iEvent.getObjectGuid(), ObjectType.valueOf(BaseEvent.getSimpleType(iEvent.getEntityType())));
                if(null != mk) {
                    //let us get the entity
                    IEntity iEntity = (IEntity)session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if(null != iEntity) {
                        //There is an existing event and we got event MK
                        //just add it to bookmarks
                        newBookmarks.add(iEntity.getModelKey());
                        continue; //No need to open the event as it already exists
                    }
                }
            } catch (Exception e) {
                // A failed lookup is only logged, and the code falls through to open the event.
                logger.error("Error while checking if the event already exists for {}", iEvent.getObjectGuid());
            }

            //Open the event
            try {
                // Only a true result adds the event key to the bookmarks; an event that is not
                // created is left out, so it is neither tracked nor later closed through these
                // bookmarks.
                Boolean eventCreated = eventManager.openEvent(customerId, (BaseEvent) iEvent);
                //if event is created, then track it in the new bookmarks
                if(eventCreated) {
                    logger.info("Adding Event {} to new bookmarks list for Intent {}", iEvent.getModelKey().toString(), intentModelKey.toString());
                    newBookmarks.add(iEvent.getModelKey());
                }
            } catch (Exception e) {
                logger.error("Got exception while opening event", e);
            }
        }

        //Delta add remove from book marks and close events
        try {
            logger.info("Size of old bookmarks: {}, Intent Name {}, Intent MK {}", oldBookMarks.size(), intentName, intentModelKey);
            List<ModelKey> eventsToClose = new ArrayList<>();

            // Computes old minus new: e.g. old {E1, E2} and new {E2, E3} close only E1, while E2
            // stays open and E3 is newly tracked.
            for (ModelKey oldEventKeyMK : oldBookMarks) {
                boolean found = false;
                for (ModelKey newEventKeyMK : newBookmarks) {
                    if (oldEventKeyMK.equals(newEventKeyMK)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    eventsToClose.add(oldEventKeyMK);
                }
            }

            logger.info("Size of events to close list is {}, Intent Name {}, Intent MK {}", eventsToClose.size(), intentName, intentModelKey.toString());
            if (eventsToClose.size() > 0) {
                logger.info("Closing these events: {}, Intent Name {}, Intent MK {}", eventsToClose, intentName, intentModelKey);
                //Close events
                eventManager.closeEvents(eventsToClose, System.currentTimeMillis());
                logger.debug("Saving {} bookmarks for type {}, Intent Name {}, Intent MK {}", newBookmarks.size(), bookMarkKey, intentName, intentModelKey);
            }
            //Persist the book marks
            logger.debug("Writing the bookmarks to kvstore: key: {}, value: {}", bookMarkKey, newBookmarks);
            // Written whether or not anything was closed; an empty set deletes the row.
            writeVeriflowIntentBookmarks(VERIFLOW_EVENTS_NAMESPACE, customerId, bookMarkKey, newBookmarks);
        } catch (Exception e) {
            logger.info("Exception while handling bookmarking and closing of events", e);
        }
        // Runs even when bookmarking or closing failed above, because that block only logs its
        // errors.
        updateIntentProcessingState(intentDO);

        // do NOT return any entities
        return Collections.emptyList();
    }

    /**
     * Moves the intent to VERIFICATION_COMPLETED only from UNSET, VERIFICATION_PENDING or null; in
     * any other state nothing is written.
     */
    private void updateIntentProcessingState(IntentDO intentDO) {
        //mark the intent verification as completed
        ModelKey intentModelKey = ModelKey.create(intentDO.getModelKey());
        IntentProcessingState intentProcessingState = intentDO.getProcessingState();
        if(intentProcessingState == IntentProcessingState.UNSET
                || intentProcessingState == IntentProcessingState.VERIFICATION_PENDING
                || intentProcessingState == null) {
            IntentDO.Builder intentBuilder = IntentDO.newBuilder();
            // mergeFrom copies every field of the stored intent, so only the processing state
            // differs in the object written back.
            intentBuilder.mergeFrom(intentDO); //Let's copy everything
            intentBuilder.setProcessingState(IntentProcessingState.VERIFICATION_COMPLETED);
            try {
                // A store failure is logged and not retried here; the next transform that reaches
                // this point sees the old state and tries again.
                ConfigStoreUtils.storeDenormObject(configStore, intentModelKey, intentBuilder.build(), BaseCoreEntity.PropertyName._denorm.name(), 0, true);
            } catch (Exception e) {
                logger.error("Failure while updating intent state for intent {}", intentModelKey, e);
            }
        }
    }

    /**
     * Chooses the mapper by SDM entity type. Several types share one mapper, such as the four
     * port-mode and VLAN types and the five STIG password types. An unknown type yields null,
     * which transform treats as an SDM to ignore.
     */
    private BaseVeriflowIntentMapper createMapper(int customerId, String intentJson, String entityType) {
        switch(entityType){
            case "MtuMismatchEvent":
                return new VeriflowMtuMismatchEventStoreConfigMapper(intentJson, customerId);
            case "DuplexMismatchEvent":
                return new VeriflowDuplexMismatchEventStoreConfigMapper(intentJson, customerId);
            case "PortModeMismatchEvent":
            case "TrunkPortVlanMismatchEvent":
            case "NativeVlanMismatchEvent":
            case "NativeVlanTaggingMismatchEvent":
                return new VeriflowTrunkPortVlanMismatchEventStoreConfigMapper(intentJson, customerId);
            case "PortChannelMismatchEvent":
                return new VeriflowPortChannelMismatchEventStoreConfigMapper(intentJson, customerId);
            case "Loop":
                return new VeriflowLoopDetectionStoreConfigMapper(intentJson, customerId);
            case "StpMetricInconsistencyEvent":
                return new STPPathCostMethodInconsistencyEventStoreConfigMapper(intentJson, customerId);
            case "HsrpStpColocationEvent":
                return new HSRPSTPColocationEventStoreConfigMapper(intentJson, customerId);
            case "ReachabilityEvent":
                return new VeriflowReachabilityEventStoreConfigMapper(intentJson, customerId);
            case "SegmentationEvent":
                return new VeriflowSegmentationEventStoreConfigMapper(intentJson, customerId);
            case "DuplicateMacAddressEvent":
            case "DuplicateIPAddressEvent":
            case "DuplicatedAddressEvent":
                return new VeriflowDuplicateMacOrIPAddressEventMapper(intentJson, customerId);
            case "StigAccountPasswdEvent":
            case "StigConsolePasswdEvent":
            case "StigDefaultPasswdEvent":
            case "StigMgmtPasswdEvent":
            case "StigPlaintextPasswdEvent":
                return new VeriflowStigEventStoreConfigMapper(intentJson, customerId);
            case "HSRPConfigurationEvent":
                return new VeriflowHSRPConfigurationStoreConfigMapper(intentJson, customerId);
            default:
                return null;
        }
    }

    /**
     * Runs before assignIntentInfoToEvent, so only the anchors supplied by the mapper are looked
     * up here, not the intent reference added later.
     */
    private void setNamesForAnchorEntities(List<IEvent> mappedEventsReturnList) {
        // Fill in the names of the anchor references and add them as related entities
        ISession tempSession = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, System.currentTimeMillis(), changeEventQueue);
        // Per-call cache from model key string to name, so an anchor shared by many events is read
        // once; a read that throws is not cached and is tried again for the next event that has
        // it.
        Map<String, String> mkToNameMap = new HashMap<>();
        for(IEntity iEntity : mappedEventsReturnList) {
            BaseEvent baseEvent = (BaseEvent)iEntity;
            for(Reference reference : baseEvent.getAnchorEntities()) {
                try {
                    String anchorEntityName = null;
                    String refMK = reference.getModelKey().getKey();
                    if(mkToNameMap.containsKey(refMK)) {
                        anchorEntityName = mkToNameMap.get(refMK);
                    } else {
                        logger.info("Fetching name for {}",refMK);
                        anchorEntityName = (String) tempSession.retrieve(reference.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                        mkToNameMap.put(refMK, anchorEntityName);
                    }
                    reference.setName(anchorEntityName);
                    logger.debug("Setting name {} to reference {}", anchorEntityName, reference);
                    // Each anchor is also added as a related entity, so it appears there with its
                    // resolved name.
                    baseEvent.addRelatedEntity(reference);
                } catch (Exception e) {
                    // A failure affects only this reference; the remaining anchors and events are
                    // still processed.
                    logger.error("Failed to process anchor entity {}",reference, e);
                }
            }
        }
    }

    /**
     * Joins namespace and bookmark key with an underscore, scoped to the customer and this class;
     * read and write both build the key here, so they address the same row.
     */
    private static String makeKVStoreRowKey(ConfigStore configStore, int customerId, String namespace, String bookmarkKey) {
        return configStore.getKeyValStore().makeKey(customerId, VeriflowIntentsStoreConfigProgram.class, String.format("%s_%s", namespace, bookmarkKey));
    }

    private Set<ModelKey> readVeriflowIntentBookmarks(String nameSpace, String bookmarkKey, int customerId) throws Exception {

        Set<ModelKey> bookmarkMKs = new HashSet<>();

        String key = makeKVStoreRowKey(configStore, customerId, nameSpace, bookmarkKey);
        // Blocks on the async get; a null or empty value means no bookmarks are stored.
        String stateStr = configStore.getKeyValStore().get(customerId, key).get();

        if (NullOrEmpty.isTrue(stateStr)) {
            return bookmarkMKs;
        }

        // Values are comma-separated model keys as writeVeriflowIntentBookmarks stores them, e.g.
        // "A,B,"; split drops the trailing empty piece and the check below skips any other empty
        // piece.
        String[] parts = stateStr.split(",");

        for (String part : parts) {
            if (NullOrEmpty.isTrue(part))
                continue;
            bookmarkMKs.add(ModelKey.create(part));
        }

        return bookmarkMKs;
    }

    private void writeVeriflowIntentBookmarks(String nameSpace, int customerId, String bookmarkKey, Set<ModelKey> bookmarks) throws Exception {

        String key = makeKVStoreRowKey(configStore, customerId, nameSpace, bookmarkKey);
        // An empty set removes the row instead of storing an empty string.
        if (bookmarks.size() == 0) {
            //delete key as there are no bookmarks, this is deliberate
            configStore.getKeyValStore().delete(customerId, key).get();
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (ModelKey mk : bookmarks) {
                // Each key is followed by a comma, so keys A and B give "A,B," in set iteration
                // order; the order carries no meaning once read back into a set.
                stringBuilder.append(mk.toString()).append(",");
            }

            String value = stringBuilder.toString();
            configStore.getKeyValStore().set(customerId, key, value, Long.MAX_VALUE).get();
        }
    }

    private IntentDO getIntentDO(ModelKey intentModelKey) {
        IntentDO intentDO = null;
        try {
            //The MK could be event or intent MK, so do null checks
            //If event MK, skip
            if (intentModelKey.getObjectType() != ObjectType.INTENT.getNumber()) {
                logger.error("{} is not a model key of intent, so skipping it", intentModelKey);
                return null;
            }
            long now = Clock.instance().getCurrentTimeMillis();
            // Reads the stored intent as of the current clock time; any exception is logged below
            // and also yields null.
            intentDO = (IntentDO)ConfigStoreUtils.retrieveDenormObjectAsync(configStore, intentModelKey, IntentDO.newBuilder(), now).get();
            if(null == intentDO) {
                logger.error("Failed to find intent for {}", intentModelKey);
            } else {
                logger.info("Found intent {}", intentDO.getName());
            }
        } catch (Exception e) {
            logger.error("Exception while finding intent for {}", intentModelKey, e);
        }
        return intentDO;
    }

    private void assignIntentInfoToEvent(IEvent iEvent, IntentDO intentDO) {
        try {
            if(null != intentDO) {
                BaseEvent baseEvent = (BaseEvent)iEvent;
                // The intent becomes both the event's alert config reference and one of its
                // anchors, which ties the event to the intent that produced it.
                baseEvent.setAlertConfigRef(Reference.createRef(ModelKey.create(intentDO.getModelKey()), intentDO.getName()));
                baseEvent.addAnchorEntity(baseEvent.getAlertConfigRef());
            } else {
                logger.error("Failed to find intent for event {}, so skipping setting reference in event", iEvent.getName());
            }
        } catch (Exception e) {
            logger.error("Error while associating intent {}-{} with event {}", intentDO.getName(), intentDO.getModelKey(), iEvent.getName());
        }
    }

    /**
     * Appends "-" and the intent key, e.g. GUID "g1" with intent key "K" becomes "g1-K", so
     * identical mapper output for two intents gives two different GUIDs.
     */
    public static void adjustEventGuid(IEvent iEvent, String intentMK) {
        //adjust Object guid by adding intent model key
        String objGuid = iEvent.getObjectGuid();
        BaseEvent baseEvent = (BaseEvent)iEvent;
        //append intent MK to objectGUID
        //add "-"
        objGuid = objGuid.concat("-");
        objGuid = objGuid.concat(intentMK);
        baseEvent.setObjectGuid(objGuid);
    }

    /**
     * Events with no manager always pass; otherwise the manager and each associated manager must
     * have an object type in the list, e.g. a supported manager with one unsupported associated
     * manager drops the event.
     */
    private boolean isSupportedDeviceType(IEvent iEvent, List<Integer> supportedDeviceTypes) {
        if(iEvent.getManager() != null) {
            //To avoid NPE
            if(!supportedDeviceTypes.contains(iEvent.getManager().getModelKey().getObjectType()))
                return false;

            //Process the associated managers
            if(NullOrEmpty.isFalse(iEvent.getAssociatedManagers())) {
                //Let us get the manager MKs
                for(Reference managerRef : iEvent.getAssociatedManagers()) {
                    if(!supportedDeviceTypes.contains(managerRef.getModelKey().getObjectType()))
                        return false;
                }
            }
        }

        return true;
    }
}
