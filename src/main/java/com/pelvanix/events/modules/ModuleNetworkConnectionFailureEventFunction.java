/*
 * Raises a ModuleNetworkConnectionFailureEvent when a loaded, qualified module on an available
 * host has no TCP connection in ESTABLISHED state. call runs in a future on the shared execution
 * context. shouldProceed resolves the module's server to an available host, and then the module's
 * connections are scanned. An event is built only if the host's vCenter has an NSX manager that
 * resolves for that host. createEvent ties the event to the module, the host and both managers.
 * Depending on the module name, it also adds the NSX manager or the NSX controllers that the
 * failed connections pointed at.
 */
package com.pelvanix.events.modules;

import akka.dispatch.Futures;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.NetworkConnection;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TCPState;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ModuleNetworkConnectionFailureEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Event function to check module has any active network connection, if no active connection is found
 * Then create module failure event.
 */
public class ModuleNetworkConnectionFailureEventFunction extends ModuleCommonEventFunction<Module> {
    /**
     * Names of the modules this function checks; any module whose name is absent is skipped.
     * Elements are added to this field's own set, so later changes to the caller's set have no
     * effect here.
     */
    private Set<String> qualifiedNames = new HashSet<>();
    private final IEntityAssociationService entityAssociationService;

    public ModuleNetworkConnectionFailureEventFunction(Module module,
                                              Set<String> qualifiedNames,
                                              ISession session,
                                              String eventSource,
                                              InventoryLookupService invService,
                                              Schema schema, ExecutionContext ec,
                                              Set<ObjectType> disabledEventTypes) {
        super(module, session, eventSource, invService, schema, ec, disabledEventTypes);
        entityAssociationService = new EntityAssociationService(session);
        // When NullOrEmpty.isFalse rejects the argument, the set stays empty and no module
        // qualifies.
        if (NullOrEmpty.isFalse(qualifiedNames)) {
            this.qualifiedNames.addAll(qualifiedNames);
        }
    }
    @Override
    public Future<Iterable<IEvent>> call() throws Exception
    {
        logger.debug("Evaluating module {} for status", module.getObjectGuid());
        final List<IEvent> events = new ArrayList<>();

        try {
            return Futures.future(new Callable<Iterable<IEvent>>() {
                @Override
                public Iterable<IEvent> call() throws Exception {
                    // shouldProceed returns null when the server reference is null or not a host,
                    // or when the host is missing or unavailable; each of these ends with no
                    // events. A non-null result is always a HostData, so the cast holds.
                    final HostData host = (HostData) shouldProceed(module.getServer());
                    if (host == null) {
                        return events;
                    }

                    if (module.isLoaded() && qualifiedNames.contains(module.getName())) {
                        boolean hasActiveConnection = false;
                        final Set<NetworkConnection> diconnectedNC = new HashSet<>();

                        // The scan does not stop at the first established connection, so every
                        // disconnected connection is collected for the event. LISTEN connections
                        // count as neither active nor disconnected. Example: states LISTEN and
                        // CLOSE_WAIT give no active connection and one disconnected connection, so
                        // an event is due.
                        for (NetworkConnection networkConnection : module.getConnections()) {
                            if (networkConnection.hasState(TCPState.ESTABLISHED)) {
                                if (!hasActiveConnection) {
                                    hasActiveConnection = true;
                                }
                            }
                            else if (!networkConnection.hasState(TCPState.LISTEN)) {
                                logger.info("Connection {} Module {} disconnected", networkConnection.getState(), module.getModelKey());
                                diconnectedNC.add(networkConnection);
                            }
                        }
                        if (!hasActiveConnection) {
                            logger.debug("Found module {} with no established network connections on server {}",
                                    module.getModelKey(), host.getModelKey());

                            String msg = String.format("Module %s Host %s no established network connections",
                                    module.getName(), host.getName());
                            logger.info(msg);

                            Reference vcRef = host.getManager();
                            //Create Event Here with vCenter and NSX Manager
                            VCManager vcManager = vmwareUtils.getVCManagerByRef(vcRef);
                            // Without a vCenter manager, an NSX manager on it, or an NSX reference
                            // for this host, no event is raised even though the module has no
                            // established connection.
                            if (vcManager != null && vcManager.getNsxManager() != null) {
                                Reference nsxRef = vmwareUtils.getNSXManagerOfHost(vcManager.getNsxManager(), host.getModelKey());
                                if (nsxRef != null) {
                                    events.add(createEvent(module, host, vcRef, nsxRef, diconnectedNC, msg));
                                }
                            }
                        }
                        else {
                            logger.debug("No Event to be created for module {}", module.getModelKey());
                        }

                    }
                    // Holds at most one event.
                    return events;
                }
            }, this.ec);
        } catch (Exception ex)
        {
            logger.error("Got exception", ex);
        }
        // Reached only when scheduling the future threw; failures inside the callable complete the
        // returned future instead.
        return emptyEventsFuture();
    }

    /**
     * Create event and set its properties for alerting users.
     */
    private ModuleNetworkConnectionFailureEvent createEvent(Module module,
                                                            HostData host,
                                                            Reference vcRef,
                                                            Reference nsxRef,
                                                            Set<NetworkConnection> connections,
                                                            String msg) throws Exception
    {
        // Gathers every reference the event relates to; the module reference is later passed
        // separately as the only anchor.
        final Set<Reference> related = Sets.newHashSet();
        final ModuleNetworkConnectionFailureEvent event = new ModuleNetworkConnectionFailureEvent();
        final ConfigStore configStore = session.getConfigStore();

        // Customer id of the host, used by both the config store lookup and the association
        // lookups below.
        int customerId = host.getModelKey().getCustomerId();
        event.addManager(vcRef);
        related.add(vcRef);
        event.addManager(nsxRef);
        /**
         * Explicitly set the vCenter server as manager
         */
        event.setManager(vcRef);
        related.add(nsxRef);

        // Blocking lookup of the NSX manager's GUIDs by object id. Only the first GUID is used,
        // and parentGuid stays null when none is returned.
        Iterable<String> guids = configStore.getObjectGUIDForId(customerId, nsxRef.getModelKey().getObjectId()).get();
        String parentGuid = null;
        if (guids != null && guids.iterator().hasNext()) {
            parentGuid = guids.iterator().next();
            logger.debug("NSX GUID found {}", parentGuid);
        }

        final Reference moduleRef = Reference.createCanonicalRef(module);
        event.setModule(moduleRef);
        related.add(moduleRef);

        final Reference hostRef = Reference.createCanonicalRef(host);
        event.setServer(hostRef);
        related.add(hostRef);

        // Destination IPs and resolved destinations go into sets, so several connections to the
        // same IP or controller add only one entry each.
        final Set<String> ids = new HashSet<>();
        final Set<Reference> destinations = new HashSet<>();
        for (NetworkConnection networkConnection: connections) {
            IpAddress dstIP = networkConnection.getDstIP();
            logger.debug("Looking for roles for destination ip {}", dstIP.getIpAddress());
            ids.add(dstIP.getIpAddress());
            // All vsfwd connections map to the NSX manager, and netcpa or netcpa-worker
            // connections map to an NSX controller. For any other module name, only the
            // destination IPs are recorded.
            if ("vsfwd".equals(module.getName())) {
                destinations.add(nsxRef);
            } else if ("netcpa-worker".equals(module.getName()) || "netcpa".equals(module.getName())) {
                // Without parentGuid the controller GUID cannot be built, so no controller
                // destinations are added.
                if (parentGuid != null) {
                    String controllerGuid = NSXControllerUtils.getNSXControllerGuid(parentGuid, dstIP.getIpAddress());
                    logger.debug("Looking for controller guid {}", controllerGuid);
                    Set<Reference> controllerrefs = entityAssociationService.getAssociatedReferences(customerId, controllerGuid, ObjectType.NSX_CONTROLLER, parentGuid);
                    // A controller is added only when the association yields exactly one
                    // reference; zero or several references are logged and skipped.
                    if (controllerrefs.size() == 1) {
                        Reference nsxControllerRefs = controllerrefs.iterator().next();
                        destinations.add(nsxControllerRefs);
                        logger.debug("Adding Controller {} {}", controllerGuid, nsxControllerRefs.getModelKey());
                    }
                    else {
                        logger.debug("Entity Association Empty for Controller Guid:{} Nsxguid:{}", controllerGuid, parentGuid);
                    }
                }
            }
        }
        event.setDestinationIds(ids);
        event.setDestinations(destinations);
        related.addAll(destinations);
        // related now holds the vCenter, the NSX manager, the module, the host and every
        // destination, while only the module is the anchor.
        updateBaseEventFields(event, related, ImmutableSet.of(moduleRef), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

}
