/*
 * Raises a problem event for one NSX manager when its runtime reports failed underlay pings.
 * call() reads only the manager's _runtime property through the session, converts the Guava future
 * to an Akka future and maps the result on the execution context ec. The mapper yields either an
 * empty list or a list holding the one event built by createEvent(). The manager given to the
 * constructor is the anchor entity and the source of every key, id and hostname the event carries.
 */
package com.pelvanix.events.underlay;

import akka.dispatch.Mapper;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VtepFailedPingEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.underlay.UnderlayHealth;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * @brief Generate underlay failed ping status event
 */
public class VtepFailedPingEventFunction extends AbstractEventFunction<NSXManager> {

    private NSXManager manager;

    public VtepFailedPingEventFunction(NSXManager manager, ISession session, String eventSource, InventoryLookupService invService,
            Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.manager = manager;
    }

    @Override
    public NSXManager getAnchorEntity() {
        return manager;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        try {
            // Only the _runtime property is requested, so the mapper receives a runtime entity,
            // which it casts to NSXManagerRuntime.
            Future<IEntity> future = FutureUtils.guavaFutureToAkkaFuture(session.get(manager.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()));
            return future.map(new Mapper<IEntity, Iterable<IEvent>>() {
                    @Override
                    public Iterable<IEvent> apply(IEntity entity) {
                    NSXManagerRuntime runtime = (NSXManagerRuntime)entity;
                    // A null runtime leaves the list empty, so the future completes with no
                    // events.
                    if (runtime != null) {
                    UnderlayHealth underlayHealth = runtime.getUnderlayHealth();
                    int count = underlayHealth.getHostsHealth().getFailedPingsCount();
                    // Any count above zero gives exactly one event, whatever the number: 1 failed
                    // ping and 40 failed pings both produce a single event.
                    if (count > 0) {
                    BaseEvent event = createEvent();
                    events.add(event);
                    }
                    }

                    return events;
                    }
                }, ec);
        } catch(Exception ex) {
            // This catch covers only exceptions thrown while starting the read; an exception
            // inside the mapper fails the returned future instead of reaching here.
            logger.error("Error in raising event exception", ex);
            return emptyEventsFuture();
        }
    }

    private VtepFailedPingEvent createEvent() {
        String formatMsg = "Nsx Manager %s underlay ping status is unhealthy";
        String msg = String.format(formatMsg, CommonUtils.extractHostname(manager.getManagerId()));
        logger.warn(msg);
        // The same reference, labelled with the host part of the manager id, is set as both the
        // NSX manager and manager fields and is passed as both sets below.
        Reference reference = Reference.createRef(manager.getModelKey(), manager.getObjectGuid(), BaseCoreEntity.PropertyName._canonical.name(), CommonUtils.extractHostname(manager.getManagerId()));
        VtepFailedPingEvent event = new VtepFailedPingEvent();
        event.setNsxManager(reference);
        event.setManager(reference);
        updateBaseEventFields(event, ImmutableSet.of(reference), ImmutableSet.of(reference), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }
}
