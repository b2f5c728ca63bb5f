/*
 * Builds NSX controller events for one customer in two phases. It first prefetches every canonical
 * NSX controller cluster from a session pinned to the current time. It then hands each cluster to
 * an NSXControllerEventsFunction, which returns a future of events. The futures are gathered with
 * a successful-only list, flattened into one iterable and awaited without a timeout. Failures for
 * a single cluster are logged and skipped. A failure while awaiting the combined result is
 * rethrown as a RuntimeException.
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
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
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

/**
 * Program computes NSX Controller related events.
 */
public final class NSXControllerEventGenerationProgram extends ProblemDetectionBaseProgram {

	@Override
	protected Iterable<IEvent> generateEvents(int customerId) throws Exception {

		ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
		long total = CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram", 0);
		List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<Future<Iterable<IEvent>>>();

		// The session reads the newest stored versions as of the current clock time, and all event
		// functions below share this one snapshot.
		ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
				Clock.instance().getCurrentTimeMillis(), changeEventQueue);
		SessionUtils sessionUtils = new SessionUtils(session);
		// prefetch all the data we may need
		List<ListenableFuture<?>> allFutures = Lists.newArrayList();
		InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
		ListenableFuture<Iterable<IEntity>> cntrlCluster = getEntitiesFuture(session, sessionUtils, customerId,
				ObjectType.NSX_CONTROLLER_CLUSTER, BaseCoreEntity.PropertyName._canonical.name());
		allFutures.add(cntrlCluster);

		// waiting for one or for the whole list to complete is same
		Futures.successfulAsList(allFutures).get();
		long tFetch = CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram.fetch", 0);
		CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram.fetch", tFetch);

		// Do all the heavy lifting
		long tProcess = CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram.process", 0);
		// If the prefetch future failed, this get rethrows its exception and the method exits
		// before any event function is created; null entities are skipped.
		for (IEntity entity : cntrlCluster.get()) {
			if (entity == null)
				continue;

			// Each cluster is wrapped separately so that an exception while building or starting
			// one function does not stop the remaining clusters.
			try {
				addToEventFutures(new NSXControllerEventsFunction((NSXControllerCluster) entity, session,
						sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes),
						eventFutures);
			} catch (Exception e) {
				logger.error(String.format(
						"Error while processing NSXControllerEventsFunction for controller %s, continuing",
						entity.getModelKey().getKey()), e);
			}

		}

		// Futures that fail are expected to be left out of the combined list. Iterables.concat
		// then joins the per-cluster results lazily into one iterable without copying the events.
		Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);
		Future<Iterable<IEvent>> flattenEvents = allEvents
				.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {

					@Override
					public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {

						return Iterables.concat(input);
					}

				}, ec);

		// back to blocking / non blocking programming
		try {
			// Waits indefinitely; if no cluster produced a future, the list is empty and the
			// result is an empty iterable.
			Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
			CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram.process", tProcess);
			logger.info("Successfully completed NSXControllerEventGenerationProgram");
			return result;
		} catch (Exception e) {
			String msg = "exception while generating NSX Controller Event";
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			// Runs on both success and failure, so the overall timing started at the top is always
			// logged.
			CommonUtils.perfLog(logger, "NSXControllerEventGenerationProgram", total);
		}
	}

	@Override
	public String getProgramKey() {
		return this.getClass().getSimpleName();
	}

	private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures)
			throws Exception {
		// The unchecked cast assumes every EventFunction yields a future of event iterables; null
		// futures are dropped rather than added.
		Future<Iterable<IEvent>> eventFuture = (Future<Iterable<IEvent>>) function.call();
		if (eventFuture != null) {
			eventFutures.add(eventFuture);
		}

	}

	private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session,
			SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName) throws Exception {
		// Blocks until all model keys of the given type and property are listed. Only the entity
		// fetch itself is returned as a future.
		Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType, propertyName).get();
		return sessionUtils.getEntities(modelKeys, propertyName);
	}
}
