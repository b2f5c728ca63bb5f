/*
 * Yields one PROBLEM event when a Panorama manager is linked to an NSX manager but its partner
 * status is anything other than Registered. The anchor and NSX references come from
 * PanNsxBaseEventFunction. call records the current status on the event, fills the base fields
 * through updateBaseEventFields, and returns the result in an already completed future. No event
 * is produced when there is no NSX link or the status is Registered.
 */
package com.pelvanix.events.pan;

import akka.dispatch.Futures;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.PanNsxNotInRegisteredStateEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANPartnerServiceManagerStatus;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class PanNsxNotInRegisteredStateEventFunction extends PanNsxBaseEventFunction<PANManager> {


    private static final String EVENT_MSG = "Panorama is not in Registered state with NSX";

    public PanNsxNotInRegisteredStateEventFunction(PANManager panManager, ISession session,String eventSource,
                                                        InventoryLookupService invService, Schema schema, ExecutionContext ec,
                                                        Set<ObjectType> disabledEventTypes) {
        super(panManager,session, eventSource, invService, schema,ec,disabledEventTypes);
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // A null NSX manager means there is no link to report. Calling equals on the Registered
        // constant treats a null status as not registered, so that case still raises the event.
        if(nsxManager != null && !PANPartnerServiceManagerStatus.Registered.equals(panManager.getStatus())) {
            logger.info("Creating PanNsxNotInRegisteredStateEvent for Panorama {}, NSX {}, status {}",panManager.getModelKey(),
                    nsxManager.getModelKey(),panManager.getStatus());
            Reference panRef = Reference.createCanonicalRef(panManager);
            PanNsxNotInRegisteredStateEvent event = new PanNsxNotInRegisteredStateEvent();
            event.setManager(panRef);
            event.setNsxManager(nsxManager);
            // The offending status is copied onto the event, so the reported value is the one seen
            // at check time.
            event.setManagerStatus(panManager.getStatus());
            event.setEventType(ObjectType.PROBLEM);

            // Both managers are related entities, but only the Panorama manager anchors the event.
            Set<Reference> relatedEntities = new HashSet<>();
            relatedEntities.add(panRef);
            relatedEntities.add(nsxManager);

            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(panRef);

            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,
                    EVENT_MSG, ObjectType.PROBLEM);
            events.add(event);
        }
        // The result is returned in a completed future, holding either an empty list or one event.
        return Futures.successful(events);
    }
}
