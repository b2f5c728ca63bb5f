/*
 * Generates NSX edge problem events for one customer from the routing graph of an L3 network
 * runtime. generateEvents opens a session at the current time and builds a lookup service, an
 * execution context, a copy of the graph and a Layer3Utils over it, all shared by two event
 * functions. Each function's call() yields a future that is collected, then the futures are
 * combined with FutureUtils.successfulAsList, flattened into one Iterable and awaited. A failure
 * inside one function is logged and the other still runs, while any other failure is logged and
 * rethrown as a RuntimeException.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.collect.Iterables;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.EventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public final class NSXEdgeEventGenerationProgram extends ProblemDetectionBaseProgram {

    @Override
    @SuppressWarnings("unchecked")
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        logger.debug("Starting NSXEdgeEventGenerationProgram...");
        // The returned value is passed back to perfLog in the finally block, so the whole run is
        // timed even when it throws.
        long total = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram", 0);

        try {
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
            InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
            ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

            long tFetch = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram.fetch", 0);
            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram.fetch", tFetch);

            long tProcess = CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram.process", 0);

            List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<Future<Iterable<IEvent>>>();

            // Only the first key returned is used below, so any further L3 network keys for the
            // customer are ignored.
            Iterable<ModelKey> l3NetworkMKs = session.getAllModelKeys(customerId, ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get();
            // With no L3 network there is no graph to hand to the functions, so an empty list is
            // returned before any function is built.
            if (NullOrEmpty.isTrue(l3NetworkMKs)) {
                logger.info("L3 Network is not created yet hence skipping.");
                return Collections.emptyList();
            }
            ModelKey l3RuntimeMk = l3NetworkMKs.iterator().next();
            Layer3NetworkRuntime networkRuntime = (Layer3NetworkRuntime)session.get(l3RuntimeMk,BaseCoreEntity.PropertyName._runtime.name()).get();
            // Both functions receive this deepClone result and the Layer3Utils built on it, not
            // the graph object held by the runtime.
            Graph graph = networkRuntime.getGraph().deepClone();
            Layer3Utils layer3Utils = new Layer3Utils(graph, dataModel);

            // Each function sits in its own try, so an exception from its constructor or its
            // call() only drops that function's events.
            try {
                addToEventFutures(new NSXEdgeEcmpEventFunction(session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes, graph, layer3Utils), eventFutures);
            } catch (Exception e) {
                logger.error("Error while processing NSXEdgeEcmpEventFunction", e);
            }

            try {
                addToEventFutures(new NSXLogicalRouterNoUplinkEventFunction(session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes,graph, layer3Utils), eventFutures);
            } catch (Exception e) {
                logger.error("Error while processing NSXLogicalRouterNoUplinkEventFunction", e);
            }


            Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
            // Iterables.concat joins the per-function lists into one view, for example lists of 2
            // and 0 events give one Iterable of 2.
            Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
                public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                    return Iterables.concat(input);
                }
            }, ec);
            // Duration.Inf means this thread blocks until the combined future completes, with no
            // timeout.
            Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());

            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram.process", tProcess);

            logger.debug("Successfully completed NSXEdgeEventGenerationProgram...");
            return result;
        } catch (Exception e) {
            String msg = "Exception while generating NSX Edge events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            CommonUtils.perfLog(logger, "NSXEdgeEventGenerationProgram", total);
        }
    }

    /**
     * call() may return null, in which case nothing is added; an exception from call() propagates
     * to the caller's try block.
     */
    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
        Future<Iterable<IEvent>> eventFuture = function.call();
        if (eventFuture != null) {
            eventFutures.add(eventFuture);
        }
    }

    @Override
    public String getProgramKey() {
        // The key is just the class's simple name, so every run of this program shares one key.
        return this.getClass().getSimpleName();
    }
}
