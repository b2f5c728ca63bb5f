/*
 * Generates NSX edge events for a single edge device named in an incoming message. execute checks
 * that the message has exactly one payload, parses it as a KeyMessage, and stores the edge key and
 * the message's source id in instance fields. It then runs processNsxManager, which calls
 * generateEvents and passes the events to processGeneratedEvents. generateEvents loads the edge's
 * canonical object and runs one NSXEdgeEventFunction, awaiting its result the same way the
 * customer-wide program does. getProgramKey, generateEvents and postProcessGeneratedEvents read
 * those fields, so they rely on execute having set them first. Scheduled runs produce nothing, and
 * the customer-id overload of generateEvents throws.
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
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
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

public final class NSXEdgeEventGenerationProgramPerEdge extends ProblemDetectionBaseProgram {

    /**
     * Set by execute for each message; getProgramKey and the event generation read it, so it must
     * be set before they run.
     */
    private ModelKey edgeMK = null;
    /**
     * Source id of the message that triggered this run; postProcessGeneratedEvents checks it to
     * tell whether the run came from an edge deletion.
     */
    private String sourceId = null;

    /**
     * This parameterless variant replaces the customer-id overload and takes the edge to process
     * from edgeMK.
     */
    @SuppressWarnings("unchecked")
    protected Iterable<IEvent> generateEvents() throws Exception {
        logger.debug("Starting NSXEdgeEventGenerationProgramPerEdge for...");
        long total = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge", 0);

        try {
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
            InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
            ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

            long tFetch = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge.fetch", 0);
            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge.fetch", tFetch);
            long tProcess = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge.process", 0);
            List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<Future<Iterable<IEvent>>>();

            VmwareUtils vmwareUtils = new VmwareUtils(session);

            // If no canonical edge is stored under edgeMK, no function is added and the combine
            // step below runs on an empty list.
            EdgeDevice edgeDevice = (EdgeDevice)session.get(edgeMK,BaseCoreEntity.PropertyName._canonical.name()).get();

            if ( null != edgeDevice) {

                try {
                    addToEventFutures(new NSXEdgeEventFunction(vmwareUtils, edgeDevice, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                } catch (Exception e) {
                    // The error is logged with the edge key and processing continues, so this run
                    // then yields no events from the function.
                    logger.error(String.format("Error while processing NSXEdgeEventFunction for Edge %s, continuing", edgeDevice.getModelKey().getKey()), e);
                }

            }

            Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
            Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
                public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                    return Iterables.concat(input);
                }
            }, ec);
            // Blocks until the function's future completes, with no timeout.
            Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());

            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge.process", tProcess);

            logger.debug("Successfully completed NSXEdgeEventGenerationProgramPerEdge...");
            return result;
        } catch (Exception e) {
            String msg = "Exception while generating NSX Edge events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgramPerEdge", total);
        }
    }

    /**
     * Timer-driven runs return absent, so this program only does work when execute receives a
     * message.
     */
    @Override protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception{
        return Optional.absent();
    }

    @Override protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
       logger.info("NSXEdgeEventGenerationProgramPerEdge Message Type {} {}", inputSDM.getType(), inputSDM.getSourceId());
        // Exactly one payload is accepted; zero or two or more payloads are logged and yield
        // absent rather than an empty list.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.<ImmutableList<SelfDescribingMessageDO>>absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        KeyMessage keyMessage = null;
        try {
            // A payload that is not a valid KeyMessage is logged and yields absent, leaving edgeMK
            // and sourceId as the previous message left them.
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex ) {
            logger.error("Exception occured" , ex);
            return Optional.absent();
        }

        // These fields are overwritten by each message, so the instance holds only the state of
        // the message currently being processed.
        edgeMK = ModelKey.create(keyMessage.getKey());
        sourceId  = inputSDM.getSourceId();

        logger.info("Processing NSXEdgeEventGenerationProgramPerEdge Computation message for edge {}", edgeMK.getKey());

        List<SelfDescribingMessageDO> messages = new ArrayList<>();

        // Any failure in generation or processing is logged, and an empty list is still returned
        // wrapped in Optional.of, not absent.
        try {
            messages.addAll(processNsxManager());
        } catch (Exception e) {
            logger.error("Exception generating edge events for " + edgeMK.getKey(), e);
        }

        return Optional.of(ImmutableList.copyOf(messages));
    }

    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
        Future<Iterable<IEvent>> eventFuture = function.call();
        if (eventFuture != null) {
            eventFutures.add(eventFuture);
        }
    }
    private List<SelfDescribingMessageDO> processNsxManager() throws Exception
    {

        logger.info("Processing Edge events for  " + edgeMK.getKey() + " program: " + getProgramKey());

        // The customer comes from the edge key itself, not from the message.
        int customerId = edgeMK.getCustomerId();

        Iterable<IEvent> generatedEventsTmp = generateEvents();

        return processGeneratedEvents(customerId, generatedEventsTmp);

    }
    @Override
    public String getProgramKey() {
        // Appending the edge key gives each edge its own key, such as the class name, a dash, then
        // the key; it reads edgeMK, so execute must have set it.
        return this.getClass().getSimpleName() +"-"+ edgeMK.getKey();
    }

    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        // Events are only generated through execute, which needs an edge key that this overload
        // does not receive.
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    protected void postProcessGeneratedEvents(int customerId, Iterable<IEvent> generatedEventsTmp) throws Exception {

        // A null sourceId skips the check; any source id containing the text
        // EdgeDeviceDeleteHandler makes the stored entry under getEventKey be removed.
        if ( null != sourceId && sourceId.contains("EdgeDeviceDeleteHandler")){

            logger.info("Deleting {} from kvStore" , getEventKey(customerId));
            // Need to reset this since this computation was triggered due an entity delete
           ConfigStore.KeyValueStore kvStore = configStore.getKeyValStore();
           kvStore.delete(customerId, getEventKey(customerId));
        }
    }
}
