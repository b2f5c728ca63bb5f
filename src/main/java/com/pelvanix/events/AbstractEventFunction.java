/*
 * Shared base for event functions. The constructor gives subclasses a session with its
 * SessionUtils, the schema, the inventory lookup and an execution context. The helpers stamp
 * common event fields, return an already-completed empty result, build readable network names and
 * report which event types are disabled.
 */
package com.pelvanix.events;

import akka.dispatch.Futures;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.VmwareVxlanBackingNetwork;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public abstract class AbstractEventFunction<T> implements EventFunction<T> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final ISession session;
    protected final SessionUtils sessionUtils;
    protected final String eventSource;
    protected final Schema schema;
    protected final InventoryLookupService inventoryService;
    protected final ExecutionContext ec;
    /**
     * This is an owned set, filled once by the constructor; isEventDisabled only reads it
     * afterwards.
     */
    protected final Set<ObjectType> disabledEventTypes = new HashSet();

    protected AbstractEventFunction(ISession session, String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext executionContext, Set<ObjectType> disabledEventTypes) {
        this.session = session;
        this.sessionUtils = new SessionUtils(this.session);
        this.eventSource = eventSource;
        this.schema = schema;
        this.inventoryService = invService;
        this.ec = executionContext;
        // The caller's types are copied rather than kept. When this check fails, nothing is added
        // and the set stays empty, so no type counts as disabled.
        if(NullOrEmpty.isFalse(disabledEventTypes)) {
            this.disabledEventTypes.addAll(disabledEventTypes);
        }

    }

    protected void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities, String sourceId, String msg, ObjectType eventType) {
        // Each call assigns a new random GUID, so filling the same event twice changes its
        // identity. The timestamp comes from the shared Clock instance.
        event.setObjectGuid(UUID.randomUUID().toString());
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(sourceId);
        event.setTimestampInMs(Clock.instance().getCurrentTimeMillis());
        event.setEventType(eventType);
    }

    protected Future<Iterable<IEvent>> emptyEventsFuture() {
        Iterable<IEvent> empty = new ArrayList();
        // The future is already completed, so callers can return or chain it without scheduling
        // any work on ec.
        return Futures.successful(empty);
    }

    protected String getNetworkName(ILayer2Network layer2Network) {
        // Falls back to the object GUID for networks that are neither VXLAN nor VLAN. For example,
        // a VXLAN network with logical switch "web" and network id 5001 gives "web(vxlan 5001)",
        // and a VLAN with id 10 gives "vlan 10".
        String networkName = layer2Network.getObjectGuid();
        if(layer2Network.getModelKey().getObjectType() ==  ObjectType.VXLAN_L2_NETWORK.getNumber()) {
            networkName = "vxlan " + layer2Network.getBackingNetwork().getNetworkId();
            // A VXLAN network's backing network must be a VmwareVxlanBackingNetwork; any other
            // type makes this cast throw ClassCastException.
            VmwareVxlanBackingNetwork backingNetwork = (VmwareVxlanBackingNetwork)layer2Network.getBackingNetwork();
            networkName = String.format("%s(%s)", new Object[]{backingNetwork.getLogicalSwitchName(), networkName});
        } else if(layer2Network.getModelKey().getObjectType() ==  ObjectType.VLAN_L2_NETWORK.getNumber()) {
            networkName = "vlan " + layer2Network.getBackingNetwork().getNetworkId();
        }

        return networkName;
    }

    protected final boolean isEventDisabled(ObjectType eventType) {
        return this.disabledEventTypes.contains(eventType);
    }
}
