/*
 * Builds, for one host, a future list of network control-plane problem events. The constructor
 * resolves the host's manager to a VCManager once; that manager, or its NSX manager, is set as the
 * manager on each event. call() runs a task on ec that returns an empty list for an unavailable
 * host or a missing runtime. It then runs three independent checks, each skipped when its event
 * type is disabled: an OutOfSync runtime gives one not-synced event, and DOWN controller
 * connections give one failure event per controller and IP. When an enabled, loaded vdrb module
 * exists, each control plane with an unset VDR port whose network reaches a distributed router
 * gives a routing event.
 */
package com.pelvanix.events.firewall;

import akka.dispatch.Futures;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ConnectionStatus;
import com.pelvanix.model.core.ControlPlaneSyncStatus;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.NetworkControlPlane;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.HostNetworkControlPlaneConnectionFailureEvent;
import com.pelvanix.model.core.events.HostNetworkControlPlaneNotSyncedEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VirtualDistributedRoutingEvent;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class HostNetworkControlPlaneEventFunction extends AbstractEventFunction<IHost>
{
    private static Logger logger = LoggerFactory.getLogger(HostNetworkControlPlaneEventFunction.class.getSimpleName());
    private final IHost host;
    /**
     * Stays null when the host has no manager or the lookup fails; setManager and setVCManager
     * then add no manager to events.
     */
    private VCManager vc;

    /**
     * Constructor of HostNetworkControlPlaneEventFunction.
     *
     * @param host  The host for which events to be generated.
     * @param session  The session to use for fetching model data.
     * @param eventSource  Source for the events.
     * @param invService  The inventory lookup service instance.
     * @param schema the pb schema
     * @param ec - ExecutionContext
     * @param disabledEvents - disabled events set
     */
    public HostNetworkControlPlaneEventFunction(IHost host, ISession session, String eventSource, InventoryLookupService invService,
            Schema schema, ExecutionContext ec, Set<ObjectType> disabledEvents)
    {
        super(session, eventSource, invService, schema, ec, disabledEvents);
        this.host = host;

        // A failed manager lookup is only logged, so the function is still built and its events
        // simply lack a manager.
        try
        {
            if (null != host.getManager())
            {
                vc = (VCManager) session.get(host.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            }
        }
        catch (Exception e)
        {
            logger.error("Exception in getting VC", e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvanix.events.AbstractEventFunction#getAnchorEntity()
     */
    @Override
    public IHost getAnchorEntity()
    {
        return host;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Future<Iterable<IEvent>> call() throws Exception
    {
        // A fresh list per call(), captured by the task and returned as the future's value.
        final List<IEvent> events = new ArrayList<IEvent>();
        try
        {
            Future<Iterable<IEvent>> eventsFuture = Futures.future(new Callable<Iterable<IEvent>>()
            {

                @Override
                public Iterable<IEvent> call() throws Exception
                {
                    // Unavailable host or, below, a null runtime ends the task with an empty list.
                    if (!host.available())
                    {
                        return events;
                    }
                    HostRuntime runtime = (HostRuntime) session.get(host.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
                    if (runtime == null)
                    {
                        return events;
                    }

                    // The three checks do not depend on each other, so one call can return events
                    // of all three types.
                    if (!isEventDisabled(ObjectType.HostNetworkControlPlaneNotSyncedEvent))
                    {
                        if (ControlPlaneSyncStatus.OutOfSync.equals(runtime.getControlPlaneSyncStatus()))
                        {
                            logger.info("Found host {} control plane not in sync", host.getModelKey());
                            String msg = String.format("Host %s control plane is not in sync", host.getName());
                            logger.warn(msg);
                            events.add(createNotInSyncEvent(runtime, msg));
                        }
                    }

                    if (!isEventDisabled(ObjectType.HostNetworkControlPlaneConnectionFailureEvent))
                    {
                        // Keyed by (controller, IP), so planes sharing both collapse into one key
                        // holding all their networks. Two DOWN planes with controller C, IP X and
                        // networks N1, N2 give one event listing N1 and N2; C with two IPs gives
                        // two events. DOWN planes with a null controller are skipped.
                        HashMultimap<Pair<Reference, IpAddress>, Reference> controllerVxlans = HashMultimap.create();
                        for (NetworkControlPlane controlPlane : runtime.getNetworkControlPlane())
                        {
                            if (ConnectionStatus.DOWN.equals(controlPlane.getControllerConnectionStatus())
                                    && controlPlane.getController() != null)
                            {
                                controllerVxlans.put(Pair.of(controlPlane.getController(),
                                        controlPlane.getControllerIp()), controlPlane.getLayer2Network());
                            }
                        }

                        // size() counts key-value pairs; zero means no DOWN controller to report.
                        if (controllerVxlans.size() > 0)
                        {
                            for (Pair<Reference, IpAddress> controllerPair : controllerVxlans.keySet())
                            {
                                Reference controller = controllerPair.getLeft();
                                logger.info("Found host {} controller {} disconnected", host.getModelKey(), controller.getModelKey());
                                String msg = String.format("Host %s controller %s disconnected", host.getName(),
                                        controller.getModelKey());
                                logger.warn(msg);
                                events.add(createConnectionFailureEvent(controllerPair, controllerVxlans.get(controllerPair), msg));
                            }
                        }
                    }

                    if (!isEventDisabled(ObjectType.VirtualDistributedRoutingEvent))
                    {
                        // Set when any module named vdrb is both enabled and loaded; the loop
                        // keeps fetching the remaining modules after a match.
                        boolean isVdrModuleLoaded = false;
                        // Assumes the host is a HostData; otherwise the cast throws and the
                        // returned future fails.
                        for (Reference ref: ((HostData)host).getModules())
                        {
                            Module module = (Module) session.get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (module != null && "vdrb".equals(module.getName()) && module.isEnabled()
                                    && module.isLoaded())
                            {
                                isVdrModuleLoaded = true;
                            }
                        }
                        if (isVdrModuleLoaded)
                        {
                            for (NetworkControlPlane controlPlane : runtime.getNetworkControlPlane())
                            {
                                // Each control plane is checked on its own; one whose layer-2
                                // network cannot be loaded is skipped.
                                VxlanLayer2Network l2Network = (VxlanLayer2Network) session.get(controlPlane.getLayer2Network().getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name()).get();
                                if (l2Network != null)
                                {
                                    Reference foundDistributedRouter = null;
                                    // Stops at the first interface that is operationally up,
                                    // administratively up, connected and attached to a router with
                                    // the distributed-router subtype.
                                    for (Reference nicRef: l2Network.getGatewayRouterNetworkInterfaces())
                                    {
                                        RouterInterface routerInterface = (RouterInterface) session.get(nicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                                        if (routerInterface != null)
                                        {
                                            if (routerInterface.getOperationalStatus().equals(OperationalStatus.UP)
                                                    && routerInterface.getAdministrativeStatus().equals(AdministrativeStatus.UP)
                                                    && routerInterface.isConnected())
                                            {
                                                // check whether the router is the distributed router
                                                LogicalRouter router = (LogicalRouter) session.get(routerInterface.getRouter().getModelKey(),
                                                        BaseCoreEntity.PropertyName._canonical.name()).get();
                                                if (router != null && router.getSubTypesEnum().contains(ObjectType.VMW_DISTRIBUTED_ROUTER))
                                                {
                                                    // Records the canonical reference of the matching
                                                    // interface's router. This is what the event carries
                                                    // as its router.
                                                    foundDistributedRouter = Reference.createCanonicalRef(router);
                                                    // Leaves only the interface loop; the outer loop
                                                    // goes on to the next control plane.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // An event needs both an unset VDR port and a distributed
                                    // router found above. A plane with port status false but no
                                    // qualifying interface yields nothing, as does one with port
                                    // status true.
                                    if (!controlPlane.getVdrPortStatus() && foundDistributedRouter != null)
                                    {
                                        String msg = String.format("Host %s vdrPort not set %s",
                                                host.getName(), controlPlane.getLayer2Network());
                                        events.add(createVdrPortNotSetEvent(controlPlane.getLayer2Network(),
                                                foundDistributedRouter, controlPlane.getDvsName(), msg));
                                    }
                                }
                            }
                        }
                    }

                    return events;
                }
            }, ec);
            return eventsFuture;
        }
        catch (Exception ex)
        {
            logger.error("Got exception", ex);
            return emptyEventsFuture();
        }
    }

    /**
     * Related set holds the NSX manager when known, the host, the controller and every network in
     * the group; the affected set holds host and controller.
     */
    private HostNetworkControlPlaneConnectionFailureEvent createConnectionFailureEvent(Pair<Reference, IpAddress> controllerPair,
            Set<Reference> vxlans, String msg) throws Exception
    {
        Reference controller = controllerPair.getLeft();
        Set<Reference> related = Sets.newHashSet();
        HostNetworkControlPlaneConnectionFailureEvent event = new HostNetworkControlPlaneConnectionFailureEvent();

        Reference nsxManager = setManager(related, event);
        event.setNsxManager(nsxManager);

        // The IP comes from the grouping key, so every network in this event shares it.
        event.setControllerIp(controllerPair.getRight());

        Reference hostRef = Reference.createCanonicalRef(host);
        event.setHost(hostRef);
        related.add(hostRef);

        event.setController(controller);
        related.add(controller);

        for (Reference vxlan : vxlans)
        {
            event.addLayer2Network(vxlan);
            related.add(vxlan);
        }
        updateBaseEventFields(event, related, ImmutableSet.of(hostRef, controller), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Sets the VC itself as manager through setVCManager rather than its NSX manager; the affected
     * set holds only the host.
     */
    private VirtualDistributedRoutingEvent createVdrPortNotSetEvent(Reference vxlan, Reference router,
            String dvs, String msg) throws Exception
    {
        Set<Reference> related = Sets.newHashSet();
        VirtualDistributedRoutingEvent event = new VirtualDistributedRoutingEvent();
        Reference hostRef = Reference.createCanonicalRef(host);

        setVCManager(related, event);

        event.setHost(hostRef);
        related.add(hostRef);

        event.setLayer2Network(vxlan);
        related.add(vxlan);

        event.setRouter(router);
        related.add(router);

        event.setDvsName(dvs);

        updateBaseEventFields(event, related, Sets.newHashSet(hostRef), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Lists every controller and controller IP in the runtime whatever its connection status;
     * nulls are skipped for each separately, so the two lists may differ in length.
     */
    private HostNetworkControlPlaneNotSyncedEvent createNotInSyncEvent(HostRuntime hostRuntime, String msg) throws Exception
    {
        Set<Reference> related = Sets.newHashSet();
        HostNetworkControlPlaneNotSyncedEvent event = new HostNetworkControlPlaneNotSyncedEvent();
        Reference nsxManager = setManager(related, event);
        event.setNsxManager(nsxManager);
        Reference hostRef = Reference.createCanonicalRef(host);
        event.setHost(hostRef);
        related.add(hostRef);
        for (NetworkControlPlane plane : hostRuntime.getNetworkControlPlane())
        {
            if (plane.getController() != null)
            {
                event.addController(plane.getController());
                related.add(plane.getController());
            }
            if (plane.getControllerIp() != null)
            {
                event.addControllerIp(plane.getControllerIp());
            }
        }
        updateBaseEventFields(event, related, ImmutableSet.of(hostRef), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Returns the VC's NSX manager or null; only a non-null one is added to the related set and
     * set as the event manager, while callers also store the result, possibly null, as the event's
     * NSX manager.
     */
    private Reference setManager(Set<Reference> related, BaseEvent event)
    {
        Reference nsxManager = null;
        if (vc != null)
        {
            nsxManager = vc.getNsxManager();
            if (nsxManager != null)
            {
                related.add(nsxManager);
                event.setManager(nsxManager);
            }
        }
        return nsxManager;
    }

    /**
     * Returns the VC's canonical reference, or null when vc is null; a non-null one is added to
     * the related set and set as the event manager.
     */
    private Reference setVCManager(Set<Reference> related, BaseEvent event)
    {
        Reference vcManager = null;
        if (vc != null)
        {
            vcManager = Reference.createCanonicalRef(vc);
            if (vcManager != null)
            {
                related.add(vcManager);
                event.setManager(vcManager);
            }
        }
        return vcManager;
    }
}
