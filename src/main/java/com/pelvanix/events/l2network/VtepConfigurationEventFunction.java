/*
 * Detects two configuration faults on an active VTEP vmknic and turns each into a
 * VtepConfigurationFaultEvent. call filters by nic type and status on the calling thread. It then
 * runs the host lookup and both checks in a future on the shared execution context, collecting
 * events in one list. The host's state decides whether the checks run at all, while a vmknic
 * without a server is still checked with no host. createEvent fills the references common to both
 * faults, and updateLinkLocal adds the link-local details afterwards.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VtepConfigurationFaultEvent;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Event function object that implements the "VTEP Configuration Fault" reaction. This reaction checks for the following faults:
 * <li>Link Local Address</li>
 * <li>No Default Gateway</li>
 */
public class VtepConfigurationEventFunction extends AbstractEventFunction<Vmknic>
{
    /**
     * Anchor of every event built here; set once at construction and never null.
     */
    private Vmknic vmknic;

    public VtepConfigurationEventFunction(Vmknic nic, ISession session, String eventSource,
            InventoryLookupService invService, Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes)
    {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        // Guava throws NullPointerException with message "nic" here, so later code never checks
        // vmknic for null.
        Preconditions.checkNotNull(nic, "nic");
        this.vmknic = nic;
    }

    @Override
    public Vmknic getAnchorEntity()
    {
        return this.vmknic;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception
    {
        this.logger.debug("Evaluating vmknic {} status {} for configuration faults", vmknic.getObjectGuid(), vmknic.getOperationalStatus());
        // Only VTEP nics in ACTIVE status are evaluated; any other type or status yields an empty
        // future without scheduling any work.
        if (vmknic.getNicType() != VmknicType.VTEP || vmknic.getOperationalStatus() != OperationalStatus.ACTIVE)
        {
            return emptyEventsFuture();
        }

        // Filled only by the callable below and returned as its result; each call to this method
        // creates a fresh list.
        final List<IEvent> events = new ArrayList<>();
        try
        {
            // The checks run on this.ec. The catch below covers only scheduling: an exception
            // thrown inside the callable, such as a failed session lookup, completes the returned
            // future with that failure instead.
            return Futures.future(new Callable<Iterable<IEvent>>()
            {
                @Override
                public Iterable<IEvent> call() throws Exception
                {
                    final Reference server = vmknic.getServer();
                    HostData host = null;
                    if (server != null)
                    {
                        // Blocking read of the host's canonical copy; get() waits for the storage
                        // future inside the already asynchronous task.
                        host = (HostData) session.get(server.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        // skip hosts that are missing, in maintenance mode or powered off
                        if (host != null && (host.getMaintenanceMode() == HostMaintenanceMode.INMAINTENANCEMODE
                                || !host.getRuntime().isPoweredOn()) || host == null)
                        {
                            // A server whose host is missing, in maintenance mode or powered off
                            // produces no events at all, not even the gateway fault. When server
                            // is null this block is skipped and both checks run with host left
                            // null.
                            return events;
                        }
                    }

                    /**
                     * 1. Link Local Address
                     */
                    IpAddress linkLocal = null;
                    boolean linkLocalFound = false;
                    // Only the first IPv4 address that reports link-local is used, so a nic with
                    // two such addresses still yields one event.
                    for (IpAddress address : vmknic.getIpAddresses())
                    {
                        if (IpAddress.isIpV4(address.getIpAddress()) && address.isLinkLocal())
                        {
                            linkLocal = address;
                            linkLocalFound = true;
                            break;
                        }
                    }

                    if (linkLocalFound)
                    {
                        logger.debug("Found vmknic {} with link local address {} server {}", vmknic.getObjectGuid(),
                                linkLocal, server);

                        String msg = String.format(
                                "VTEP %s Host %s has Link Local address %s",
                                vmknic.getName(), (host != null ? host.getName() : ""), linkLocal.getIpAddress());
                        logger.info(msg);

                        // createEvent runs before updateLinkLocal, so the fault type and property
                        // bag are set after the base event fields.
                        VtepConfigurationFaultEvent event = createEvent(host, msg);
                        updateLinkLocal(event, linkLocal);
                        events.add(event);
                    }

                    /**
                     * 2. No default gateway
                     */
                    boolean foundDefaultRoute = false;
                    // With no host or no VXLAN route table the flag stays false, so a vmknic
                    // without a server always gets the no-default-gateway event. Example: vmknic
                    // vmk3 with no server and no link-local address yields exactly one event, with
                    // message "VTEP vmk3 Host  has no default gateway".
                    if (host != null && host.getVxlanRouteConfig() != null
                            && host.getVxlanRouteConfig().getRouteTable() != null)
                    {
                        for (IpRouteEntry route : host.getVxlanRouteConfig().getRouteTable().getIpRoutes())
                        {
                            // One route whose network isDefaultIp accepts is enough, and the scan
                            // stops there.
                            if (IpAddressUtils.isDefaultIp(route.getNetwork()))
                            {
                                foundDefaultRoute = true;
                                break;
                            }
                        }
                    }

                    if (!foundDefaultRoute)
                    {
                        logger.debug("Found vmknic {} with no default gateway on server {}", vmknic.getObjectGuid(), server);

                        String msg = String.format("VTEP %s Host %s has no default gateway", vmknic.getName(),
                                (host != null ? host.getName() : ""));
                        logger.info(msg);

                        VtepConfigurationFaultEvent event = createEvent(host, msg);
                        // Set Fault type
                        event.setFaultType(VtepConfigurationFaultEvent.VtepFaultType.NoDefaultGateway);
                        events.add(event);
                    }
                    // Holds zero, one or two events, at most one per fault type.
                    return events;
                }
            }, this.ec);
        }
        catch (Exception ex)
        {
            logger.error("Got exception", ex);
        }
        // Reached only when scheduling the future threw.
        return emptyEventsFuture();
    }

    /**
     * Create event object and set common parameters
     * @return event
     * @throws Exception throws exception
     */
    private VtepConfigurationFaultEvent createEvent(HostData host, String msg) throws Exception
    {
        // Collects every reference the event relates to; because it is a set, adding the same
        // reference twice has no effect.
        final Set<Reference> related = Sets.newHashSet();
        VtepConfigurationFaultEvent event = new VtepConfigurationFaultEvent();

        // host may be null when the vmknic has no server. The manager, host reference and cluster
        // are then left unset.
        VCManager vc = host == null ? null
                : (VCManager) session.get(host.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        // vc is null when host is null, and also when the manager lookup finds nothing; in both
        // cases no NSX manager is attached.
        if (vc != null)
        {
            final Reference nsxManager = vc.getNsxManager();
            if (nsxManager != null)
            {
                event.setNsxManager(nsxManager);
                related.add(nsxManager);
                // The NSX manager, not the vCenter, becomes the event's manager, and it is also
                // recorded in its own field and among the related references.
                event.setManager(nsxManager);
            }
        }

        final Reference vmknicRef = Reference.createCanonicalRef(this.vmknic);
        related.add(vmknicRef);
        event.setVtep(vmknicRef);

        if (host != null)
        {
            final Reference hostRef = Reference.createCanonicalRef(host);
            event.setHost(hostRef);
            related.add(hostRef);
        }

        if (host != null && host.getCluster() != null)
        {
            related.add(host.getCluster());
            event.setCluster(host.getCluster());
        }

        // Only the vmknic is the anchor. related also holds any host, any NSX manager and any
        // cluster.
        updateBaseEventFields(event, related, ImmutableSet.of(vmknicRef), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Update event type and propertybag with link local address
     * @param event event to update
     * @param address link local address
     * @throws Exception
     */
    private void updateLinkLocal(VtepConfigurationFaultEvent event, IpAddress address) throws Exception
    {
        // createEvent sets no fault type, so this call is what marks the event as a link-local
        // fault.
        event.setFaultType(VtepConfigurationFaultEvent.VtepFaultType.LinkLocalAddress);

        // A new bag replaces any existing one, so the event carries just the LINK_LOCAL_ADDRESS
        // entry holding the address string.
        PropertyBag propertyBag = new PropertyBag();
        PropertyValue propertyValue = new PropertyValue();
        propertyValue.setName("LINK_LOCAL_ADDRESS");
        propertyValue.setValue(address.getIpAddress());
        propertyBag.addOrUpdatePropertyValue(propertyValue);
        event.setPropertyBag(propertyBag);
    }

}
