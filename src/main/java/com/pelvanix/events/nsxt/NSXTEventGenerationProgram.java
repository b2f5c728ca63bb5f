/*
 * Generates problem events for one customer from the layer-3 graph. It opens a session at the
 * current clock time and returns an empty list unless the customer has at least one
 * NSXT_DATA_SOURCE key and an L3_NETWORK runtime. It then builds a Layer3Utils over a cloned graph
 * and hands both to the MTU mismatch function. Each function's future is collected, the futures
 * are joined and flattened into one iterable, and the thread blocks for that result. Any failure
 * outside the per-function guard is logged and rethrown as a RuntimeException.
 */
package com.pelvanix.events.nsxt;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.collect.Iterables;
import com.pelvanix.common.Clock;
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

public class NSXTEventGenerationProgram extends ProblemDetectionBaseProgram {

    @Override
    protected Iterable<IEvent> generateEvents(int customerId) {
        logger.info("Starting NSXTEventGenerationProgram...");

        try {
            /*
             * Configure all the services used by the Program
             */

            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                    Clock.instance().getCurrentTimeMillis(), changeEventQueue);

            InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema,
                    executor);
            ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

            // Data source keys are only checked for presence; their contents are never read here.
            Iterable<ModelKey> nsxtDataSourceMKs = session
                    .getAllModelKeys(customerId, ObjectType.NSXT_DATA_SOURCE,
                            BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (Iterables.size(nsxtDataSourceMKs) == 0) {
                logger.info("No NSX-T data source found for customer {}. Skipping the program", customerId);
                return Collections.emptyList();
            }
            Iterable<ModelKey> l3NetworkMKs = session
                    .getAllModelKeys(customerId, ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name())
                    .get();
            if (NullOrEmpty.isTrue(l3NetworkMKs)) {
                logger.info("L3 Network is not created yet hence skipping.");
                return Collections.emptyList();
            }

            // Only the first L3 network runtime key is used, even if the customer has several.
            ModelKey l3RuntimeMk = l3NetworkMKs.iterator().next();
            Layer3NetworkRuntime networkRuntime = session
                    .<Layer3NetworkRuntime>get(l3RuntimeMk, BaseCoreEntity.PropertyName._runtime.name())
                    .get();
            // The graph is deep-cloned once, and this single instance is shared by layer3Utils and
            // the event function.
            Graph graph = networkRuntime.getGraph()
                    .deepClone();
            Layer3Utils layer3Utils = new Layer3Utils(graph, dataModel);

            List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();
            // A failure while building or calling the function is logged and swallowed, so the
            // program still returns; with no futures collected, the flattened result is empty.
            try {
                addToEventFutures(new NSXTMTUMismatchEventFunction(session, sdmProcessorInstanceId, lookupService,
                                StoreProgramLibrary.schema, ec, disabledEventTypes, customerId, layer3Utils, graph),
                        eventFutures);
            } catch (Exception e) {
                logger.error("Error while processing NSXTMTUMismatchEventFunction", e);
            }
            // The futures are combined into one future of a list, and the mapper concatenates the
            // per-function iterables into one Guava view on ec.
            Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
            Future<Iterable<IEvent>> flattenEvents = allEvents.map(
                    new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
                        @Override
                        public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                            return Iterables.concat(input);
                        }
                    }, ec);
            // Blocks the calling thread with no timeout until the combined future completes.
            Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
            return result;
        } catch (Exception e) {
            String msg = "Exception while generating NSX-T events";
            logger.error(msg, e);
            // Any other failure, including the session reads, reaches the caller as an unchecked
            // exception.
            throw new RuntimeException(msg, e);
        }
    }

    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures)
            throws Exception {
        Future<Iterable<IEvent>> eventFuture = function.call();
        // A null future from call() is dropped rather than joined.
        if (eventFuture != null) {
            eventFutures.add(eventFuture);
        }
    }

    @Override
    public String getProgramKey() {
        // The key is the simple class name, NSXTEventGenerationProgram.
        return this.getClass()
                .getSimpleName();
    }
}
