/*
 * Turns one incoming change event into stored domain events. initProcessors loads the processor
 * registry from a classpath spec. process asks that registry for the processors matching the
 * event, runs each one and merges their results; on updates, only the highest-priority processor
 * wins for each property path. storeChanges then writes each resulting event to the config store
 * when its event type is administratively enabled, while processors may also append extra messages
 * to the caller's output collection as they run.
 */
package com.pelvanix.events.change;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.AdminState;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.events.EventStateManagerImpl;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.EventStateManager;
import com.pelvanix.storage.config.EventStateManagerFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.core.io.ClassPathResource;

public final class ChangeEventProcessorUtils {

    public static final String DEFAULT_CHANGE_PROCESSOR_SPEC = "/change-processor-spec.txt";

    /**
     * Prefers the manager held by the factory singleton; when none is registered, a new one is
     * built from the given store and the library schema on every call, so storeChanges builds one
     * per event in that case.
     */
    private static EventStateManager getEventStateManager(ConfigStore configStore) throws Exception {
        if (EventStateManagerFactory.getInstance().getEventStateManager() == null) {
            return new EventStateManagerImpl(configStore, StoreProgramLibrary.schema);
        }
        return EventStateManagerFactory.getInstance().getEventStateManager();
    }

    /**
     * Any parse or init failure is logged with the resource path and rethrown unchecked, so a bad
     * spec file stops the caller from starting.
     */
    public static ChangeEventProcessors initProcessors(Logger logger, String resourcePath) {
        ChangeEventProcessors processors = new ChangeEventProcessors();
        ChangeEventProcessorSpecs collection = null;
        try {
            collection = CommonUtils.parse(new ClassPathResource(resourcePath), ChangeEventProcessorSpecs.newBuilder());
            processors.init(collection);
            return processors;
        } catch (Exception e) {
            String msg = String.format("Error in processing change event processor spec file: [%s]", resourcePath);
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Processors only write into a list, so results are gathered in a fresh list first and then
     * added to the caller's set, which drops duplicate messages.
     */
    public static Iterable<BaseEvent> process(
            ChangeEventProcessors processors,
            ChangeEvent event,
            ConfigStore configStore,
            DataModel dataModel,
            Logger logger,
            Set<SelfDescribingMessageDO> out) throws Exception {
        List<SelfDescribingMessageDO> outList = new ArrayList();
        Iterable<BaseEvent> changeEvents = process(processors, event, configStore, dataModel, logger, outList);
        out.addAll(outList);
        return changeEvents;
    }

    public static Iterable<BaseEvent> process(
            ChangeEventProcessors processors,
            ChangeEvent event,
            ConfigStore configStore,
            DataModel dataModel,
            Logger logger,
            List<SelfDescribingMessageDO> out) throws Exception {
        String evtMsg = getEventString(event);
        logger.info(evtMsg);
        // An empty processor set makes the method return an empty result.
        Set<ChangeEventProcessor> processorSet = processors.getProcessors(event);

        // Each value is a separate ProcessorEvents object, so two processors claiming the same
        // path both stay here until the selection below.
        HashMultimap<String, ProcessorEvents> pathProcessorEvents = HashMultimap.create();
        Set<BaseEvent> filteredEvents = new HashSet<>();
        for (ChangeEventProcessor processor : processorSet) {
            // Only PROCESSED results count; any other result contributes no events, though the
            // processor may already have appended to out.
            ProcessorResult result  = processor.process(event, configStore, dataModel, out);
            if (result.getResult() ==  ProcessorResult.Result.PROCESSED) {
                if (event.getEventType() == ChangeEventType.CREATE) {
                    // create event -- it does not tag any property path, just process and store..
                    filteredEvents.addAll(result.getEvents());
                } else if (event.getEventType() == ChangeEventType.UPDATE) {
                    // update event -- keep the events per processed property path
                    for (String path : result.getProcessedPropertyPaths()) {
                        // A processor that reports several paths gets one entry per path holding
                        // the same events; the final set keeps them once if it wins more than one
                        // path.
                        ProcessorEvents processorEvents = new ProcessorEvents();
                        processorEvents.priority = processor.getPriority();
                        processorEvents.events.addAll(result.getEvents());
                        pathProcessorEvents.put(path, processorEvents);
                        logger.info("Processor {} Priority {} Property paths {}", processor.getClass().getSimpleName(), processor.getPriority(), result.getProcessedPropertyPaths());
                    }
                } else {
                    // Delete events, and any other type, produce no events here even when a
                    // processor reports PROCESSED.
                    logger.debug("Dont handle delete yet {}", getEventString(event));
                }
            }
        }

        // for each property path only the events of the highest priority processor are kept
        for (String path : pathProcessorEvents.keySet()) {
            Iterator<ProcessorEvents> it = pathProcessorEvents.get(path).iterator();
            ProcessorEvents sel = it.next();
            int max = sel.priority;
            while(it.hasNext()){
                ProcessorEvents pe = it.next();
                // Strictly greater wins, so ties go to whichever entry the hash-based iteration
                // yields first; for priorities 5, 9, 9 on one path, the first 9 met is kept and
                // the other two are dropped.
                if(pe.priority > max) {
                    max = pe.priority;
                    sel = pe;
                }
            }
            // Events from all paths and from create handling merge into one HashSet, so equal
            // events are returned once.
            filteredEvents.addAll(sel.events);
        }
        return filteredEvents;

    }

    /**
     * Pairs a processor's priority with the events it produced, one instance per processed path.
     */
    private static class ProcessorEvents {
        public int priority;
        public Set<BaseEvent> events = new HashSet<>();
    }

    public static String getEventString(ChangeEvent event) {
        return String.format("Event type [%s] pg [%s] key [%s] ts [%s] paths [%s]",
                event.getEventType().name(),
                event.getPropertyGroup(),
                event.getModelKey(),
                "" + event.getEvtTimestamp(),
                getPaths(event));
    }

    /**
     * Comma-joins the property path of each change in list order, e.g. changes on paths a and b
     * give a,b.
     */
    public static String getPaths(ChangeEvent event) {
        Joiner joiner = Joiner.on(',');
        List<String> paths = new ArrayList();
        for(PropertyChange path: event.getChangeList()) {
            paths.add(path.getPropertyPath());
        }
        return joiner.join(paths);
    }

    /**
     * Events are stored one by one in iteration order; an exception from any store stops the loop,
     * leaving earlier events written.
     */
    public static void storeChanges(ConfigStore configStore, int customerId, Logger logger, Iterable<BaseEvent> events)
            throws Exception {
        for (BaseEvent evt : events) {
            storeChange(configStore, logger, customerId, evt);
        }
    }

    private static void storeChange(ConfigStore configStore, Logger logger, int customerId, BaseEvent evt)
            throws Exception {

        logger.info("Storing Change Event {}", getEventMessage(evt));
        EventStateManager eventStateManager = getEventStateManager(configStore);

        //check the admin state
        EventContext eventContext = eventStateManager.getEventContext(customerId, evt);
        // A missing context or event type state is logged and the event is skipped without
        // throwing.
        if (eventContext == null) {
            logger.error("Event Context is null for customerId={}, and event={}", customerId, getEventMessage(evt));
            return;
        } else if (eventContext.getEventTypeState() == null) {
            logger.error("Event Context - Event Type State is null for customerId={}, and event={}", customerId,
                    getEventMessage(evt));
            return;
        } else {
            if (eventContext.getEventTypeState().getAdminState() == AdminState.ENABLED) {
                // The event is written as the canonical property of its own model key at its own
                // timestamp.
                ConfigStoreUtils.storeEvent(
                        customerId,
                        configStore,
                        evt,
                        BaseCoreEntity.PropertyName._canonical.name(),
                        evt.getTimestampInMs(),
                        true);

                logger.info("Deleting Change Event {} @ + 1 ts ... ", getEventMessage(evt));
                // For an event at 1000 ms the store above is written at 1000 and this delete of
                // the same key and canonical property at 1001.
                ConfigStoreUtils.delete(customerId, configStore, evt.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name(), evt.getTimestampInMs() + 1, true);

            } else {
                logger.info("Skipping due to adminState for {}", evt);
            }
        }
    }

    /**
     * A missing model key prints a placeholder instead of failing; anchors are listed by key via
     * getKeys.
     */
    public static String getEventMessage(BaseEvent event) {
        return String.format("Event key [%s] type [%s] ts [%s] anchors [%s]",
                event.getModelKey() != null ?  event.getModelKey().getKey() : "<not set>",
                event.getEntityType(),
                event.getTimestampInMs(),
                getKeys(event.getAnchorEntities())
        );
    }

    /**
     * Collects the key of each anchor's model key in set iteration order and comma-joins them;
     * each reference must carry a model key.
     */
    private static String getKeys(Set<Reference> anchorEntities) {
        Joiner joiner = Joiner.on(',');
        List<String> keys = new ArrayList();
        for(Reference ref: anchorEntities) {
            keys.add(ref.getModelKey().getKey());
        }
        return joiner.join(keys);
    }

}
