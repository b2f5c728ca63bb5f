/*
 * Checks one PAN device and yields a single PROBLEM event when the device reports that it is not
 * connected, or no events otherwise. The constructor stores the device as the anchor entity. call
 * builds the event from the device's own reference and its manager, fills the shared base fields
 * through updateBaseEventFields, and returns an already completed future, so no work runs
 * asynchronously.
 */
package com.pelvanix.events.pan;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.PanDeviceInDisconnectedStateEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.pan.core.PANDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class PanDeviceInDisconnectedStateEventFunction extends AbstractEventFunction<PANDevice> {


    /**
     * The device under check, fixed at construction and returned as the anchor entity.
     */
    protected PANDevice panDevice;
    private static final String EVENT_MSG = "Panorama device is not in connected state";

    public PanDeviceInDisconnectedStateEventFunction(PANDevice panDevice, ISession session,
                                                     String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext executionContext,
                                                     Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, executionContext, disabledEventTypes);
        // Rejects a null device at construction time, so call can dereference panDevice without
        // checking it.
        Preconditions.checkNotNull(panDevice, "panDevice");
        this.panDevice = panDevice;
    }

    @Override
    public PANDevice getAnchorEntity() {
        return panDevice;
    }


    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // A connected device gives an empty event list rather than no result.
        if(!panDevice.getConnected()) {
            logger.info("Creating PanDeviceInDisconnectedStateEvent for device {}, connection status {}",panDevice.getModelKey(),panDevice.getConnected());
            Reference panDeviceRef = Reference.createCanonicalRef(panDevice);
            PanDeviceInDisconnectedStateEvent event = new PanDeviceInDisconnectedStateEvent();
            event.setManager(panDevice.getManager());
            event.setPanDevice(panDeviceRef);
            event.setEventType(ObjectType.PROBLEM);

            // Related entities include both the device and its manager, and the HashSet drops the
            // duplicate if the two references are equal.
            Set<Reference> relatedEntities = new HashSet<Reference>();
            relatedEntities.add(panDeviceRef);
            relatedEntities.add(panDevice.getManager());

            // Only the device anchors the event, while the manager appears just as a related
            // entity.
            Set<Reference> anchorEntities = new HashSet<Reference>();
            anchorEntities.add(panDeviceRef);

            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,
                    EVENT_MSG, ObjectType.PROBLEM);
            events.add(event);
        }
        // The list is returned in a future that is already complete, whether it holds zero events
        // or one.
        return Futures.successful(events);
    }

}
