/*
 * Generates problem events for a single VXLAN named by an incoming message. execute parses the
 * message's one payload into a key and stores it, with the message's source id, in instance
 * fields. It then runs processVxlan, which calls the argument-free generateEvents and hands the
 * result to processGeneratedEvents. generateEvents starts an MTU-mismatch event function and, when
 * the VXLAN entity is stored, three layer-2 network checks, then blocks until their results are
 * merged into one event list. The scheduled and customer-wide entry points do no work.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.events.EventFunction;
import com.pelvanix.events.l2network.L2NetworkAnomalousGatewayEventFunction;
import com.pelvanix.events.l2network.L2NetworkAnomalousNetworkAddressEventFunction;
import com.pelvanix.events.l2network.VxlanWithNoVMsEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public final class NSXEdgeMtuMismatchEventGenerationProgramPerVxlan extends ProblemDetectionBaseProgram {

    /**
     * Key of the VXLAN being processed, set by execute; generateEvents, processVxlan and
     * getProgramKey all dereference it, so they must run only after execute has assigned it.
     */
    private ModelKey vxlanMK = null;
    /**
     * Source id of the last input message, read by postProcessGeneratedEvents to decide whether
     * the stored event key is deleted.
     */
    private String sourceId = null;

    /**
     * Per-VXLAN variant of event generation that takes its scope from vxlanMK instead of a
     * customer id; any failure is logged and rethrown as a RuntimeException.
     */
    protected Iterable<IEvent> generateEvents() throws Exception {
        logger.debug("Starting NSXEdgeMtuMismatchEventGenerationProgramPerVxlan for...");
        long total = CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan", 0);
        try {
            // A session pinned to the current clock time, so every lookup below reads one
            // consistent view of the store.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                    Clock.instance().getCurrentTimeMillis(), changeEventQueue);
            InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
            ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
            long tFetch = CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.fetch", 0);
            CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.fetch", tFetch);

            long tProcess = CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.process", 0);
            List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();

            // Each event function is started in its own try block, so a failure building or
            // calling one is logged and the remaining checks still run.
            try {
                addToEventFutures(new NSXEdgeMtuMismatchEventFunction(session, sdmProcessorInstanceId, lookupService,
                    StoreProgramLibrary.schema, ec, disabledEventTypes, vxlanMK.getCustomerId(), vxlanMK), eventFutures);
            } catch (Exception e) {
                logger.error("Error while processing NSXEdgeMtuMismatchEventFunction", e);
            }

            // the checks of the VXLAN network itself, when it is stored
            try {
                // Blocks on the session lookup; when the VXLAN has no stored canonical entity the
                // result is null, and only the MTU-mismatch function contributes events.
                ILayer2Network l2n = (ILayer2Network) session.get(vxlanMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (l2n != null) {
                    addToEventFutures(new VxlanWithNoVMsEventFunction(l2n, session, sdmProcessorInstanceId, lookupService,
                        StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                    addToEventFutures(new L2NetworkAnomalousGatewayEventFunction(l2n, session, sdmProcessorInstanceId, lookupService,
                        StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                    addToEventFutures(new L2NetworkAnomalousNetworkAddressEventFunction(l2n, session, sdmProcessorInstanceId, lookupService,
                        StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                }
            } catch (Exception e) {
                logger.error("Error while processing the event functions of vxlan " + vxlanMK.getKey(), e);
            }

            // Combines the futures collected from every started function; if none were added, the
            // merged list is empty and the result has no events.
            Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
            // Iterables.concat returns one lazy view over the per-function lists, for example
            // lists of 2, 0 and 1 events yield an iterable of 3.
            Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
                @Override
                public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                    return Iterables.concat(input);
                }
            }, ec);
            // Waits with no timeout, so the calling thread stays blocked until every event
            // function's future completes.
            Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
            CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.process", tProcess);
            logger.debug("Successfully completed NSXEdgeMtuMismatchEventGenerationProgramPerVxlan...");

            return result;
        } catch (Exception e) {
            String msg = "Exception while generating NSX Mtu Mismatch events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            CommonUtils.perfLog(logger, "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan", total);
        }
    }

    /**
     * Nothing runs on a schedule; this program is driven only by input messages.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("NSXEdgeMtuMismatchEventGenerationProgramPerVxlan Message Type {} {}", inputSDM.getType(), inputSDM.getSourceId());

        // Exactly one payload is accepted: a count of 0 or 2 is logged and ignored by returning
        // absent.
        int size = inputSDM.getPayloadsCount();
        if (size > 1 || size == 0) {
            logger.error("Payloads size unexpected {}", size);
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        KeyMessage keyMessage = null;
        // A payload that is not a valid KeyMessage is logged and yields absent, leaving vxlanMK
        // unchanged.
        try {
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
        }
        vxlanMK = ModelKey.create(keyMessage.getKey());
        sourceId = inputSDM.getSourceId();
        logger.info("Processing NSXEdgeMtuMismatchEventGenerationProgramPerVxlan Computation message for vxlan {} sourceId {}", vxlanMK.getKey(), sourceId);
        List<SelfDescribingMessageDO> messages = new ArrayList<>();
        // Errors from processVxlan are logged here, so a failed run still returns a present,
        // possibly empty, list.
        try {
            messages.addAll(processVxlan());
        } catch (Exception e) {
            logger.error("Exception generating mtu mismatch events for " + vxlanMK.getKey(), e);
        }
        return Optional.of(ImmutableList.copyOf(messages));
    }

    /**
     * Starts the function by calling it and keeps its future; a null future is dropped, while
     * exceptions from call propagate to the caller's try block.
     */
    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
        Future<Iterable<IEvent>> eventFuture = function.call();
        if (eventFuture != null) {
            eventFutures.add(eventFuture);
        }
    }

    /**
     * The customer id is taken from the VXLAN key rather than passed in, since this program works
     * per VXLAN.
     */
    private List<SelfDescribingMessageDO> processVxlan() throws Exception {
        logger.info("Processing mtu mismtach events for  " + vxlanMK.getKey() + " program: " + getProgramKey());
        int customerId = vxlanMK.getCustomerId();
        Iterable<IEvent> generatedEventsTmp = generateEvents();
        return processGeneratedEvents(customerId, generatedEventsTmp);
    }

    /**
     * Includes the VXLAN key so each VXLAN gets its own program key; it dereferences vxlanMK and
     * therefore needs execute to have run first.
     */
    @Override
    public String getProgramKey() {
        return this.getClass().getSimpleName() + "-" + vxlanMK.getKey();
    }

    /**
     * The customer-wide entry point is rejected because events here are scoped to one VXLAN via
     * generateEvents().
     */
    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    protected void postProcessGeneratedEvents(int customerId, Iterable<IEvent> generatedEventsTmp) throws Exception {
        // When the triggering message came from a source whose id contains
        // Layer2NetworkDeleteHandler, the event key for the customer is removed from the key-value
        // store, blocking until the delete completes.
        if(null != sourceId && sourceId.contains("Layer2NetworkDeleteHandler")) {
            logger.info("Deleting {} from kvStore", getEventKey(customerId));
            ConfigStore.KeyValueStore kvStore = configStore.getKeyValStore();
            kvStore.delete(customerId, getEventKey(customerId)).get();
        }
    }
}
