/*
 * Produces NSX manager and VTEP ping problem events for one customer. It first loads every NSX
 * manager entity of that customer through a session pinned to the current time. For each manager
 * it starts an NSX manager event function and a VTEP failed-ping function. It then blocks until
 * all their futures finish and concatenates their events into one iterable. Per-function failures
 * are logged and skipped, while a failure while waiting for the merged result is rethrown as a
 * RuntimeException.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.events.EventFunction;
import com.pelvanix.events.underlay.VtepFailedPingEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public final class NSXManagerEventGenerationProgram extends ProblemDetectionBaseProgram {

    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
        long total = CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram", 0);
        List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);

        // Fetch futures are gathered in a list so further entity types could be waited on
        // together; currently only the manager fetch is in it.
        List<ListenableFuture<?>> allFutures = Lists.newArrayList();
        InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
        // -----Fetch nsx manager--------------------------
        final ListenableFuture<Iterable<NSXManager>> nsxManager =
                getEntitiesFuture(session, sessionUtils, customerId, ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._canonical.name());
        allFutures.add(nsxManager);

        // Blocks until the manager fetch finishes before any event function is built, so
        // nsxManager.get() below does not wait.
        Futures.successfulAsList(allFutures).get();
        long tFetch = CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram.fetch", 0);
        CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram.fetch", tFetch);
        // ---Ended Fetching manager--------------------------

        long tProcess = CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram.process", 0);

        for(NSXManager manager : nsxManager.get()){
            // Null entries in the fetched managers are skipped.
            if (manager == null) continue;
            // The two functions for a manager sit in separate try blocks, so one failing to start
            // does not prevent the other; a failure is logged with the manager key and the loop
            // continues.
            try {
                addToEventFutures(new NSXManagerEventsFunction( manager, session, sdmProcessorInstanceId, lookupService,
                        StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures );
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXManagerEventsFunction for Manager %s, continuing", manager.getModelKey().getKey()),e);
            }

            //Adding VTEP failure event function
            try {
                addToEventFutures(new VtepFailedPingEventFunction( manager, session, sdmProcessorInstanceId, lookupService,
                        StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures );
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXManagerEventsFunction for Manager %s, continuing", manager.getModelKey().getKey()),e);
            }
        }


        // With no managers no futures are added and the merged result is an empty iterable.
        Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
        Future<Iterable<IEvent>> flattenEvents =  allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
            @Override
            public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
                return Iterables.concat(input);
            }
        }, ec);

        try {
            // Waits without a timeout until every started function's future completes.
            Iterable<IEvent>  result = Await.result(flattenEvents, Duration.Inf());
            CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram.process", tProcess);
            logger.info("Successfully completed NSXManagerEventGenerationProgram");
            return result;
        } catch (Exception e ) {
            String msg = "exception while generating NSX Manager Event";
            logger.error(msg,e);
            throw new RuntimeException(msg, e);
        } finally {
            // The total timing line is written in the finally, whether the wait succeeded or
            // threw.
            CommonUtils.perfLog(logger, "NSXManagerEventGenerationProgram", total);
        }
    }

    @Override
    public String getProgramKey() {
        // One key per class, unlike the per-VXLAN program, since this program covers all managers
        // of a customer.
        return this.getClass().getSimpleName();
    }


    /**
     * Starts the function by calling it and keeps its future; null futures are dropped, exceptions
     * from call reach the caller.
     */
    private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
        Future<Iterable<IEvent>> eventFuture = function.call();
        if(eventFuture != null)
            eventFutures.add(eventFuture);
    }

    /**
     * Two steps: blocks until all model keys of the given type and property are listed, then
     * returns the still-pending future that loads those entities.
     */
    private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session,
            SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName)
                    throws Exception {
        Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType,
                propertyName).get();
        return sessionUtils.getEntities(modelKeys, propertyName);
    }



}
