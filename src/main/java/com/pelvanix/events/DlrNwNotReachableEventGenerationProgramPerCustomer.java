/*
 * Generates distributed-router problem events for one customer. execute takes the customer id from
 * the incoming message and stores it in a field, then processCustomer runs generateEvents, which
 * reads that field, and hands the result to processGeneratedEvents. generateEvents loads the
 * customer's router devices through a session fixed at the current time, and starts one
 * asynchronous event function per enabled event type for each distributed router. The futures are
 * combined, their events concatenated, and the calling thread blocks until they finish. If
 * processing throws, execute logs the exception and returns the messages gathered so far, which is
 * then an empty list.
 */
package com.pelvanix.events;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.events.l2network.DLRNetworksNotReachableEventFunction;
import com.pelvanix.events.l2network.OspfConfigurationMismatchEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class DlrNwNotReachableEventGenerationProgramPerCustomer extends ProblemDetectionBaseProgram {
    /**
     * Set by execute from each input message and read by generateEvents and getProgramKey, so
     * execute must run first; until then it holds the int default of 0.
     */
    private int customerId;

    public DlrNwNotReachableEventGenerationProgramPerCustomer() {

    }

    /**
     * No-argument form called by processCustomer; it gets the customer from the field rather than
     * from a parameter.
     */
    protected Iterable<IEvent> generateEvents() throws Exception {
        logger.info("Starting dlr n/w not reachable event generation program for customerId {}", customerId);
        long t0 = CommonUtils.perfLog(logger, this.getClass().getSimpleName(), 0);

        // The session reads data as of the current clock time; the lookup service and every event
        // function below share it.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(),
              changeEventQueue);
        InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);

        // One execution context over the program's executor is passed to every event function and
        // also runs the final concatenation step.
        ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
        List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();

        // Each disabled flag is read once per run; when both types are disabled no router is
        // loaded, eventFutures stays empty and the result is an empty iterable.
        boolean enabledDLRNetworksNotReachableEvent = !isEventDisabled(ObjectType.DLRNetworksNotReachableEvent);
        boolean enabledOspfConfigurationMismatchEvent = !isEventDisabled(ObjectType.OspfConfigurationMismatchEvent);

       if (enabledDLRNetworksNotReachableEvent || enabledOspfConfigurationMismatchEvent) {
            Iterable<ModelKey> routerDeviceMKs = session.getAllModelKeys(customerId, ObjectType.ROUTER_DEVICE, BaseCoreEntity.PropertyName._canonical
                    .name()).get();

            // Null key lists and null keys are dropped before lookup, and keys whose entity comes
            // back null are skipped.
            for (ModelKey routerDeviceMK : CommonUtils.removeNulls(CollectionUtils.emptyIfNull(routerDeviceMKs))) {
                IEntity entity = session.get(routerDeviceMK, BaseCoreEntity.PropertyName._canonical.name()).get();

                if (null == entity) {
                    continue;
                }

                // Only entities whose subtypes include DISTRIBUTED_ROUTER_DEVICE are checked, so
                // with both types enabled each such router adds up to two futures and any other
                // router adds none.
                if (enabledDLRNetworksNotReachableEvent && entity.getSubTypesEnum().contains
                        (ObjectType.DISTRIBUTED_ROUTER_DEVICE)) {
                    logger.info("Evaluating router {} for DLRNetworksNotReachableEvent", entity.getModelKey());
                    RouterDevice routerDevice = (RouterDevice) entity;
                    // The DLR function also gets its own DPHealthService, built from the session's
                    // config store, and the raw executor.
                    addToEventFutures(new DLRNetworksNotReachableEventFunction(routerDevice, session,
                            sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema,
                            new DPHealthService(session.getConfigStore()), ec, disabledEventTypes,executor), eventFutures);
                }

                if (enabledOspfConfigurationMismatchEvent && entity.getSubTypesEnum().contains
                        (ObjectType.DISTRIBUTED_ROUTER_DEVICE)) {
                    logger.info("Evaluating router {} for OspfConfigurationMismatchEvent", entity.getModelKey());
                    RouterDevice routerDevice = (RouterDevice) entity;
                    addToEventFutures(new OspfConfigurationMismatchEventFunction(routerDevice, session,
                            sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                }
            }
        }

        // Combines the per-router futures into one future holding the list of their results.
        Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
        Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
            @Override
            public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                // Joins each function's events into one iterable, in the order the futures were
                // added.
                return Iterables.concat(input);
            }
        }, ec);

        try {
            // Duration.Inf waits with no time limit; any failure is logged and rethrown wrapped in
            // a RuntimeException, and the finally block logs the elapsed time from t0 in both
            // cases.
            Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
            logger.info("Successfully completed event generation program...");
            return result;
        } catch (Exception e) {
            String msg = "exception while generating events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            CommonUtils.perfLog(logger, this.getClass().getSimpleName(), t0);
        }
    }

    @Override
    public String getProgramKey() {
        // For customer 42 this gives "DlrNwNotReachableEventGenerationProgramPerCustomer-42", so
        // each customer has a distinct key.
        return this.getClass().getSimpleName() + "-" + customerId;
    }

    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        // The form that takes the id as a parameter always throws; work for a customer reaches
        // generateEvents only through execute.
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * A function whose call returns null adds nothing, so it can opt out without a placeholder
     * future.
     */
    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
        Future<Iterable<IEvent>> eventFuture = (Future<Iterable<IEvent>>) function.call();
        if (eventFuture != null) {
            eventFutures.add(eventFuture);
        }
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("{} Message Type {}" , this.getClass().getSimpleName(), inputSDM.getType());
        // Must come before processCustomer, since both generateEvents and getProgramKey read this
        // field.
        this.customerId = inputSDM.getCustomerId();
        logger.info("Processing {}} Computation message for customer {}", this.getClass().getSimpleName(), customerId);
        List<SelfDescribingMessageDO> messages = new ArrayList<SelfDescribingMessageDO>();
        try {
            messages.addAll(processCustomer());
        } catch (Exception e) {
            logger.error("Exception generating events for customer=" + customerId, e);
        }
        return Optional.of(ImmutableList.copyOf(messages));
    }


    private List<SelfDescribingMessageDO> processCustomer() throws Exception {
        logger.info("Processing Customer: " + customerId + " program: " + getProgramKey());
        Iterable<IEvent> generatedEventsTmp = generateEvents();
        return processGeneratedEvents(customerId, generatedEventsTmp);
    }
}
