/*
 * Raises a problem event when a module is listed on its host server but reports itself as not
 * loaded. The work runs asynchronously on the supplied execution context, and the returned future
 * completes with zero or one event. The module's server must pass the base-class check and resolve
 * to a HostData. The module's canonical key must appear among the host's module references. The
 * host's vCenter manager must have an NSX manager that maps to this host; if any of these is
 * missing, the event list stays empty.
 */
package com.pelvanix.events.modules;

import akka.dispatch.Futures;

import com.google.common.collect.Sets;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ModuleNotLoadedEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Generate module not loaded event for server
 */
public class ModuleNotLoadedEventFunction extends ModuleCommonEventFunction<Module> {

	public ModuleNotLoadedEventFunction(Module module, ISession session, String sdmProcessorInstanceId,
			InventoryLookupService lookupService, Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
		super(module, session, sdmProcessorInstanceId, lookupService, schema, ec, disabledEventTypes);
	}

	@Override
	public Future<Iterable<IEvent>> call() throws Exception {
		logger.debug("Evaluating module {} for status", module.getObjectGuid());
		final List<IEvent> events = new ArrayList<IEvent>();

		try {
			// The check runs inside the future, so exceptions thrown while evaluating complete
			// that future with a failure instead of reaching the catch below.
			return Futures.future(new Callable<Iterable<IEvent>>() {

				@Override
				public Iterable<IEvent> call() throws Exception {
					HostData host = (HostData) shouldProceed(module.getServer());

					// if no underlying server, swallow it
					if (host == null) {
						return events;
					}

					Reference moduleRef = Reference.createCanonicalRef(module);
					Set<Reference> modulesRef = host.getModules();
					boolean foundModuleInHost = false;
					// Modules are matched by model key string only, not by whole reference
					// equality; an empty module set on the host leaves the flag false and no event
					// is raised.
					for (Reference m : modulesRef) {
						if (moduleRef.getModelKey().getKey().equals(m.getModelKey().getKey())) {
							foundModuleInHost = true;
							break;
						}
					}

					// Both conditions are required: a module the host no longer lists is ignored
					// even when it is unloaded.
					if (foundModuleInHost && !module.isLoaded()) {
						logger.debug("Found module {} not loaded on server {}", module.getModelKey(), host.getModelKey());
						String msg = String.format("Module %s Host %s is not loaded", module.getName(), host.getName());
						logger.info(msg);
						Reference vcRef = host.getManager();
						// Blocks the worker thread until the canonical vCenter manager is read
						// from the session; a null result simply suppresses the event.
						VCManager vcManager = (VCManager) session
								.get(vcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
						if (vcManager != null && vcManager.getNsxManager() != null) {
							Reference nsxRef = vmwareUtils.getNSXManagerOfHost(vcManager.getNsxManager(),
									host.getModelKey());
							// Without an NSX manager resolved for this host, no event is produced,
							// even though the not-loaded condition was detected and logged.
							if (nsxRef != null) {
								events.add(createEvent(moduleRef, host, vcRef, nsxRef, msg));
							}
						}

					}

					return events;
				}

			}, ec);
		} catch (Exception ex) {
			// Only failures while scheduling the future land here; the caller then gets a future
			// of an empty event list.
			logger.error("Got exception", ex);
			return emptyEventsFuture();
		}

	}

	/**
	 * Create module not loaded event
	 */
	private ModuleNotLoadedEvent createEvent(Reference moduleRef, HostData host, Reference vcRef, Reference nsxRef,
			String msg) throws Exception {
		// The vCenter and NSX references both go into the manager list and the related set, but
		// only vCenter becomes the primary manager. The anchor set holds just the module and host,
		// while the related set also carries both managers.
		Set<Reference> related = Sets.newHashSet();
		Set<Reference> anchor = Sets.newHashSet();

		ModuleNotLoadedEvent event = new ModuleNotLoadedEvent();

		event.addManager(vcRef);
		related.add(vcRef);
		event.addManager(nsxRef);
		related.add(nsxRef);
		event.setManager(vcRef);
		event.setModule(moduleRef);
		related.add(moduleRef);

		Reference hostRef = Reference.createCanonicalRef(host);
		event.setServer(hostRef);
		related.add(hostRef);

		anchor.add(moduleRef);
		anchor.add(hostRef);
		updateBaseEventFields(event, related, anchor, eventSource, msg, ObjectType.PROBLEM);
		return event;
	}

}
