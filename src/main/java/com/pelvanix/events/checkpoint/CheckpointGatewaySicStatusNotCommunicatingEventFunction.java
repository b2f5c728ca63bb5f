/*
 * Raises a PROBLEM event for one Check Point gateway when its features map has no sic-status entry
 * containing "communicating". call builds at most one
 * CheckpointGatewaySicStatusNotCommunicatingEvent. The event names the gateway and its manager,
 * relates both, and is anchored on the gateway. It is returned in an already-completed future.
 */
package com.pelvanix.events.checkpoint;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.CheckpointGatewaySicStatusNotCommunicatingEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class CheckpointGatewaySicStatusNotCommunicatingEventFunction extends AbstractEventFunction<GenericFirewallDeviceData> {

    /**
     * Set once in the constructor after a null check. call reads it on every invocation.
     */
    protected GenericFirewallDeviceData gateway;

    private static final String EVENT_MSG = "Check Point Gateway Sic Status Not in Communicating State";
    private static final String SIC_STATUS = "sic-status";
    private static final String COMMUNICATING = "communicating";

    public CheckpointGatewaySicStatusNotCommunicatingEventFunction(GenericFirewallDeviceData gateway,
                                                                   ISession session,
                                                                   String eventSource,
                                                                   InventoryLookupService invService,
                                                                   Schema schema,
                                                                   ExecutionContext ec,
                                                                   Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        // Checked after super so that a null gateway fails construction immediately with the
        // message "gateway".
        Preconditions.checkNotNull(gateway, "gateway");
        this.gateway = gateway;
    }

    /**
     * Returns no anchor entity. The anchor set for the event is built inside call from the gateway
     * reference instead.
     */
    @Override
    public GenericFirewallDeviceData getAnchorEntity() {
        return null;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // A communicating gateway produces an empty list, which is still returned as a successful
        // future.
        if (!isGatewaySicCommunicating(gateway)) {
            Reference gatewayRef = Reference.createCanonicalRef(gateway);
            CheckpointGatewaySicStatusNotCommunicatingEvent event = new CheckpointGatewaySicStatusNotCommunicatingEvent();

            event.setManager(gateway.getManager());
            event.setGateway(gatewayRef);
            event.setEventType(ObjectType.PROBLEM);

            Set<Reference> relatedEntities = new HashSet<>();
            relatedEntities.add(gatewayRef);
            // Because the related set is a HashSet, a manager reference equal to the gateway
            // reference would collapse into one entry.
            relatedEntities.add(gateway.getManager());

            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(gatewayRef);

            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, EVENT_MSG, ObjectType.PROBLEM);

            events.add(event);
        }

        return Futures.successful(events);
    }

    /**
     * A missing sic-status key, or a value set without "communicating", counts as not
     * communicating. For example, {"sic-status": ["unknown"]} returns false and an event is
     * raised.
     */
    private boolean isGatewaySicCommunicating(GenericFirewallDeviceData gateway) {
        boolean result = false;
        Map<String, Set<String>> featuresMap = gateway.getFeatures();
        Set<String> values = featuresMap.get(SIC_STATUS);
        if (values != null && values.contains(COMMUNICATING)) {
            result = true;
        }
        return result;
    }
}
