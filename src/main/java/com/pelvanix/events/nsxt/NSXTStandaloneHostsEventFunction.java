/*
 * Checks whether a given manager has any standalone host among its fabric nodes and, if so,
 * returns a single problem event for that manager. call() loads the latest fabric nodes of the
 * whole customer straight from the config store and keeps those whose manager key equals this
 * manager's. It skips nodes without a node type and stops at the first HostNode that has no vc
 * reference. The event is built by addNSXTStandaloneHostsEvent, which uses the manager reference
 * for every role.
 */
package com.pelvanix.events.nsxt;

import akka.dispatch.Futures;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.NSXTStandaloneHostsEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Raises one problem event for the given manager if any of its fabric nodes is a host without
 * a vCenter reference.
 */
public class NSXTStandaloneHostsEventFunction extends NSXTBaseEventFunction<NSXTManager> {

    /**
     * Fabric nodes are read from this store rather than through the session.
     */
    private ConfigStore configStore;
    private int customerId;

    public NSXTStandaloneHostsEventFunction(NSXTManager nsxtManager, int customerId, ISession session,
                                            ConfigStore configStore, String eventSource,
                                            InventoryLookupService invService, Schema schema,
                                            ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(nsxtManager, session, eventSource, invService, schema, ec, disabledEventTypes);
        this.configStore = configStore;
        this.customerId = customerId;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // Fetches every fabric node of the customer across all managers; filtering by manager
        // happens in the loop, so the cost grows with the customer's total node count.
        Iterable<NSXTFabricNode> fabricNodes = ConfigStoreUtils.retrieveAllLatest(configStore,
                BaseCoreEntity.PropertyName._canonical.name(),
                ObjectType.NSXT_FABRIC_NODE.getNumber(),
                NSXTFabricNode.class, customerId);

        for (NSXTFabricNode fabricNode : fabricNodes) {
            // Each fabric node is expected to carry a manager reference, and the match is on model
            // key equality.
            if (fabricNode.getManager().getModelKey().equals(nsxtManager.getModelKey())) {
                // A missing node type is logged and the node is skipped, so it never counts as a
                // host.
                if (NullOrEmpty.isTrue(fabricNode.getNodeType())) {
                    logger.error("Skipping generation of NSXTStandaloneHostsEvent for fabricNode - {} as nodeType is not set",
                            fabricNode.getModelKey());
                    continue;
                }
                // One event is added for the first matching host. The event carries the manager and
                // message.
                if (null == fabricNode.getVcRef() && fabricNode.getNodeType().equals("HostNode")) {
                    // Standalone host without a vCenter reference
                    events.add(addNSXTStandaloneHostsEvent());
                    break;
                }
            }
        }
        // Without a matching host the returned future holds an empty list; with one it holds
        // exactly one event.
        return Futures.successful(events);
    }

    private NSXTStandaloneHostsEvent addNSXTStandaloneHostsEvent() {
        logger.info("Raising event NSXTStandaloneHostsEvent on NSX-T Manager {}", nsxtManager.getObjectGuid());

        NSXTStandaloneHostsEvent event = new NSXTStandaloneHostsEvent();

        // One canonical reference serves as manager, nsxtManager, the only related entity and the
        // only anchor.
        Reference managerRef = Reference.createCanonicalRef(nsxtManager);
        event.setManager(managerRef);
        event.setNsxtManager(managerRef);
        event.setEventType(ObjectType.PROBLEM);

        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(managerRef);

        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(managerRef);

        // The message is fixed text and names no host.
        String msg = "One or more Fabric Nodes are added as standalone hosts in NSX-T. Virtual Machines on those hosts will not be visible in vRNI.";
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,
                msg, ObjectType.PROBLEM);

        return event;
    }

}
