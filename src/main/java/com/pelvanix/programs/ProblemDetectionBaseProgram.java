/*
 * Runs a scheduled pass over every customer in the config store: a subclass generates that
 * customer's events, each event gets a model key if it lacks one, and EventManager reconciles them
 * against the open-event keys saved in the key-value store. The resulting set of open keys is
 * written back as text-format state under a per-customer key, and then newly opened events become
 * outgoing messages. doStart must succeed first, because it loads the disabled event types and the
 * threshold that subclasses read. A failure for one customer is logged and the loop moves on to
 * the next.
 */
package com.pelvanix.programs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public abstract class ProblemDetectionBaseProgram extends BaseSDMProcessor {

    protected static final String EVENT_SUFFIX = "-events";
    public static final String EVENT_TYPES_DISABLED = "disabled";
    /**
     * Filled from system policy in doStart; subclasses check it through isEventDisabled.
     */
    protected Set<ObjectType> disabledEventTypes = new HashSet<>();
    /**
     * Loaded in doStart with a default of 0 when the policy has no value; tests can replace it
     * through the setter.
     */
    private Long panDynamicUpdateThreshold;
    private static final String PAN_NSX_DYNAMIC_UPDATE_TS_THRESHOLD =
            "PanNsxDynamicUpdateDelayedEvent.threshold";

    /**
     * The returned iterable is walked several times below, by the size count, by processEvents and
     * by postProcessGeneratedEvents, so it should support repeated iteration.
     */
    protected abstract Iterable<IEvent> generateEvents(int customerId) throws Exception;

    public abstract String getProgramKey();

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        // If the base start fails, the policy values are never loaded.
        if (!retVal) {
            return false;
        }

        // get PAN/NSX update threshold event
        this.panDynamicUpdateThreshold =
                policyManager.getSystemValue(-1, IPolicyManager.NAMESPACE.SAMZA.value,
                        PAN_NSX_DYNAMIC_UPDATE_TS_THRESHOLD, (Long) 0L);
        // Now check for disabling events creation of the type
        String[] props = policyManager.getSystemValue(-1, IPolicyManager.NAMESPACE.SAMZA.value,
                EVENT_TYPES_DISABLED, new String[0]);

        try {
            for (String prop : props) {
                logger.info("Disabled Event Type {}", prop);
                // Each entry is read as the enum's integer number, so "5" maps through
                // ObjectType.valueOf(5).
                ObjectType ot = ObjectType.valueOf(Integer.parseInt(prop));
                disabledEventTypes.add(ot);
            }
        } catch (NumberFormatException e) {
            logger.error("Error in parsing disabled event type", e);
            return false;
        }
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws
            Exception {
        // Blocks until the customer list is available.
        Iterable<Integer> customerIds = configStore.getCustomerStore().listCustomers().get();
        List<SelfDescribingMessageDO> messages = new ArrayList<>();
        for (Integer customerId : customerIds) {
            // Catching per customer keeps one customer's failure from dropping the messages
            // already gathered for others.
            try {
                messages.addAll(processCustomer(customerId));
            } catch (Exception e) {
                logger.error("Exception generating events for customer=" + customerId, e);
            }
        }
        return Optional.of(ImmutableList.copyOf(messages));
    }

    private List<SelfDescribingMessageDO> processCustomer(int customerId) throws Exception {
        logger.info("Processing customer: " + customerId + " program: " + getProgramKey());
        Iterable<IEvent> generatedEventsTmp = generateEvents(customerId);
        return processGeneratedEvents(customerId, generatedEventsTmp);
    }

    protected List<SelfDescribingMessageDO> processGeneratedEvents(final int customerId,
            Iterable<IEvent> generatedEventsTmp) throws Exception {
        // This is a lazy view, so the function runs on every iteration; because it only assigns a
        // key when none is set, later passes leave the events unchanged.
        Iterable<IEvent> generatedEvents = Iterables.transform(generatedEventsTmp,
                new Function<IEvent, IEvent>() {
                    @Nullable
                    @Override
                    public IEvent apply(@Nullable IEvent iEvent) {
                        // assign a model key to events that arrive without one
                        if (iEvent.getModelKey() == null && iEvent instanceof BaseEvent) {
                            try {
                                int objectType = ModelObjectMapper.mapObjectType(iEvent.getEntityType());
                                // The left value of the returned pair is used as the object id,
                                // which is created if the guid has none.
                                long objectId = configStore.
                                        getOrCreateObjectIdWithStatus(customerId, iEvent.getObjectGuid()).
                                        get().getLeft();
                                ((BaseEvent) iEvent).setModelKey(new ModelKey(customerId, objectType, objectId));
                            } catch (Exception e) {
                                logger.error("Unable to create id for guid {}", iEvent.getObjectGuid(), e);
                                // The checked exception is wrapped unchecked because
                                // Function.apply cannot throw it, and it escapes to the caller of
                                // processGeneratedEvents.
                                throw Throwables.propagate(e);
                            }
                        }
                        return iEvent;
                    }
                });

        // Counting forces a full pass, so every missing model key is assigned here, before
        // EventManager sees the events.
        logger.info("# of Events Generated = {}", Iterables.size(generatedEvents));

        ConfigStore.KeyValueStore kvStore = configStore.getKeyValStore();
        // get old state and parse it
        String programKey = getEventKey(customerId);
        // This is the text saved by the previous run under the same key, and parseOldState turns
        // it back into event keys.
        String oldState = kvStore.get(customerId, programKey).get();
        EventManager em = new EventManager(configStore);
        ListEventKeys oldStateKeys = em.parseOldState(oldState);

        // generate new state with all events and serialize as string
        EventManager.EventPostProcessContainer postProcessContainer = em.processEvents(
                customerId, generatedEvents, oldStateKeys.getEventsList());
        logger.info("Number of events \"Closed: {}\" , \"Opened: {}\", \"Carried Over: " +
                        "{}\", \"Data Mutable: {}\"", postProcessContainer.closedEvents.size(),
                postProcessContainer.newEvents.size(),
                postProcessContainer.carriedOverEvents.size(),
                postProcessContainer.dataMutableEvents.size());
        ListEventKeys nowOpenEvents = ListEventKeys.newBuilder()
                .addAllEvents(postProcessContainer.nowOpenEvents).build();
        // State is stored as protobuf text format so that parseOldState can read it on the next
        // run.
        String newState = TextFormat.printToString(nowOpenEvents);
        // store new state to kvStore
        kvStore.set(customerId, programKey, newState, Long.MAX_VALUE).get();
        // The hook receives the raw iterable, not the keyed view, and runs only after the new
        // state is saved.
        postProcessGeneratedEvents(customerId, generatedEventsTmp);
        // Only new events become messages in this default; closed and carried-over keys are passed
        // on for overriding implementations.
        return publishMessages(customerId, postProcessContainer.newEvents, postProcessContainer.closedEvents,
                postProcessContainer.carriedOverEvents);
    }

    protected String getEventKey(int customerId) {
        // For example, customer 7 with program key "foo" gives "7:foo-events".
        return customerId + ":" + getProgramKey() + EVENT_SUFFIX;
    }

    protected void postProcessGeneratedEvents(final int customerId,
                                              Iterable<IEvent> generatedEventsTmp ) throws Exception {
        // Default NOP
    }

    protected List<SelfDescribingMessageDO> publishMessages(int customerId, List<Map.Entry<String,
            IEvent>> newEvents, List<EventKey> closedEvents,
                                                            List<EventKey> carriedOverEvents) {

        List<SelfDescribingMessageDO> messages = new ArrayList<>();
        for (Map.Entry<String, IEvent> newEvent : newEvents) {
            IEvent event = newEvent.getValue();
            // A null value is logged with its key and skipped, so the result can be shorter than
            // newEvents.
            if (event == null) {
                logger.error("Got null event from key: {}", newEvent.getKey());
                continue;
            }
            SelfDescribingMessageDO message = null;
            try {
                // The event's JSON form becomes the single payload, encoded with the platform's
                // default charset, and its object guid becomes the hash key.
                message = SelfDescribingMessageDO.newBuilder()
                        .setSourceId(event.getSourceId())
                        .setTimestamp(event.getTimestampInMs())
                        .setHashKey(event.getObjectGuid())
                        .setCustomerId(customerId)
                        .addPayloads(ByteString.copyFrom(
                                CommonUtils.serializeToJson(event).getBytes()))
                        .setType(event.getEntityType())
                        .build();
            } catch (Exception e) {
                logger.error("Error in creating SDM :: " + e.getMessage());
                // Runtime exceptions are rethrown as they are and checked ones are wrapped, so one
                // bad event fails the whole customer's batch.
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException(e.getMessage(), e);
            }
            messages.add(message);
        }
        return messages;
    }

    protected final boolean isEventDisabled(ObjectType eventType) {
        return disabledEventTypes.contains(eventType);
    }

    /**
     * Getter for panDynamicUpdateThreshold
     *
     * @return get Threshold timestamp for PAN nsx duration
     */
    protected final Long getPanNsxDynamicUpdateThresholdTime() {
        return panDynamicUpdateThreshold;
    }

    /**
     * Setter for panDynamicUpdateThreshold
     */
    @VisibleForTesting
    public void setPanNsxDynamicUpdateThresholdTime(Long panDynamicUpdateThreshold) {
        this.panDynamicUpdateThreshold = panDynamicUpdateThreshold;
    }

}
