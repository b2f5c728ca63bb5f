/*
 * Builds, for one host, a future list of firewall problem events. call() schedules a task on the
 * given ExecutionContext. The task returns an empty list for a host with no cluster, a cluster
 * without an installed firewall feature, a missing runtime or an unavailable host. Otherwise it
 * turns the runtime's firewall state into at most one event: UNINSTALLED gives a not-installed
 * event and OLD_RULES a stale-rules event, each only when its type is not disabled. Both event
 * builders share one related-entity set, built from the host, its cluster, its VMs and its
 * firewall runtime.
 */
package com.pelvanix.events.firewall;

import akka.dispatch.Futures;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FabricFeatureInfo;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FirewallNotInstalledOnHostEvent;
import com.pelvanix.model.core.events.HostWithStaleFirewallRulesEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class HostFirewallEventsFunction extends AbstractEventFunction<IHost>
{
    private static Logger logger = LoggerFactory.getLogger(HostFirewallEventsFunction.class.getSimpleName());
    /**
     * Anchor entity, fixed at construction and read by every step of the task and the event
     * builders.
     */
    private final IHost host;

    /**
     * Constructor of HostFirewallEventsFunction.
     *
     * @param host  The host for which events to be generated.
     * @param session  The session to use for fetching model data.
     * @param eventSource  Source for the events.
     * @param invService  The inventory lookup service instance.
     * @param schema The schema to use
     * @param ec - ExecutionContext
     * @param disabledEvents - disabled events set
     */
    public HostFirewallEventsFunction(IHost host, ISession session, String eventSource, InventoryLookupService invService,
            Schema schema, ExecutionContext ec, Set<ObjectType> disabledEvents)
    {
        super(session, eventSource, invService, schema, ec, disabledEvents);
        this.host = host;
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
        // A fresh list per call(), captured by the task, which fills it and returns it as the
        // future's value.
        final List<IEvent> events = new ArrayList<IEvent>();
        try
        {
            // Futures.future runs the Callable on ec, so an exception thrown inside the task fails
            // the returned future instead of reaching the catch below, which only covers errors
            // while scheduling.
            Future<Iterable<IEvent>> eventsFuture = Futures.future(new Callable<Iterable<IEvent>>()
            {

                @Override
                public Iterable<IEvent> call() throws Exception
                {
                    /*
                     * Bail out before executing CPU operations if host has no cluster or firewall is not installed on it.
                     */
                    if ((host.getCluster() == null) || !fwInstalledOnCluster(host.getCluster().getModelKey(), host.getManager().getModelKey()))
                    {
                        return events;
                    }
                    // Blocks on the session future for the runtime property; a null runtime skips
                    // every check and leaves the list empty.
                    HostRuntime runtime = (HostRuntime) session.get(host.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
                    // Bail out if host is removed from system.
                    if (runtime != null)
                    {
                        HostFirewallState hostFirewallState = runtime.getFirewallState();
                        // Availability is checked after the firewall state is read; an unavailable
                        // host yields an empty list.
                        if (!host.available())
                        {
                            return events;
                        }
                        // The same canonical reference becomes the event's host and the only entry
                        // of its affected-entity set.
                        Reference hostRef = Reference.createCanonicalRef(host);
                        // If firewall is uninstalled and firewall event is not disabled create firewall not installed
                        // event.
                        if (hostFirewallState == HostFirewallState.UNINSTALLED)
                        {
                            if (!isEventDisabled(ObjectType.FirewallNotInstalledOnHostEvent))
                            {
                                events.add(createFwNotInstalledEvent(hostRef));
                            }
                        }
                        // If firewall has old rules and host rules not up to date event is not disabled create firewall
                        // rules not updated event.
                        else if (hostFirewallState == HostFirewallState.OLD_RULES)
                        {
                            if (!isEventDisabled(ObjectType.HostWithStaleFirewallRulesEvent))
                            {
                                events.add(createFwRulesNotUpdatedEvent(hostRef));
                            }
                        }
                    }
                    // Any firewall state other than UNINSTALLED or OLD_RULES reaches here with no
                    // event added.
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
     * Check whether firewall is installed on the cluster or not.
     *
     * @param cluster
     * @param manager
     * @return boolean
     * @throws Exception
     */
    private boolean fwInstalledOnCluster(ModelKey cluster, ModelKey manager) throws Exception
    {
        // Get cluster Guid
        ConfigStore configStore = session.getConfigStore();
        // The host's customer id scopes both GUID lookups and the feature fetch, so cluster and
        // manager are looked up under the host's customer.
        int customerId = host.getModelKey().getCustomerId();
        // Each lookup blocks and yields an iterable of GUIDs; only its first element is used
        // below.
        Iterable<String> clusterGuid = configStore.getObjectGUIDForId(customerId, cluster.getObjectId()).get();
        Iterable<String> managerGuid = configStore.getObjectGUIDForId(customerId, manager.getObjectId()).get();

        // If either lookup is empty, an error is logged and false is returned, so call() reports
        // nothing for this host.
        if (clusterGuid.iterator().hasNext() && managerGuid.iterator().hasNext())
        {
            // Find firewall module Guid.
            String clusterFwFeatureGuid = Feature.getFeatureGuid(managerGuid.iterator().next(),
                    clusterGuid.iterator().next(), "com.vmware.vshield.firewall");
            // The feature is fetched by a GUID derived from the manager GUID, the cluster GUID and
            // a fixed module name; a null feature means false.
            Feature f = (Feature) sessionUtils.get(customerId, clusterFwFeatureGuid, ObjectType.FEATURE,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            if (f != null)
            {
                // Returns true on the first installed entry. Every non-installed entry before it
                // logs once, so entries [no, no, yes] log twice and still return true; an empty
                // list returns false without logging.
                for (FabricFeatureInfo info : f.getFabricFeatureInfo())
                {
                    if (info.getInstalled())
                    {
                        return true;
                    }

                    logger.info("Firewall is not installed Or not enabled on cluster {}", cluster);
                }
            }
        }
        else
        {
            logger.error("No Guid found for manager {} OR cluster {}", manager, cluster);
        }
        return false;
    }

    /**
     * The message is logged at info and passed to the base fields; the event is filed as a PROBLEM
     * whose affected set holds only the host.
     */
    private IEvent createFwRulesNotUpdatedEvent(Reference hostRef) throws Exception
    {
        String msg = String.format("Host %s has old firewall rules.", host.getName());
        logger.info(msg);
        HostWithStaleFirewallRulesEvent event = new HostWithStaleFirewallRulesEvent();
        event.setHost(hostRef);
        event.setManager(host.getManager());
        updateBaseEventFields(event, getRelatedEntities(), ImmutableSet.of(hostRef), eventSource, msg,
                ObjectType.PROBLEM);
        return event;
    }

    private IEvent createFwNotInstalledEvent(Reference hostRef) throws Exception
    {
        String msg = String.format("Host %s does not have firewall module installed on it.", host.getName());
        logger.info(msg);
        FirewallNotInstalledOnHostEvent event = new FirewallNotInstalledOnHostEvent();
        event.setHost(hostRef);
        event.setManager(host.getManager());
        updateBaseEventFields(event, getRelatedEntities(), ImmutableSet.of(hostRef), eventSource, msg,
                ObjectType.PROBLEM);
        return event;
    }

    /**
     * Related set holds the host, its cluster when present, every VM and the firewall runtime when
     * present; the HashSet drops duplicate references.
     */
    private Set<Reference> getRelatedEntities() throws Exception
    {
        Set<Reference> relatedEntities = new HashSet<Reference>();
        relatedEntities.add(Reference.createCanonicalRef(host));
        if (host.getCluster() != null)
            relatedEntities.add(host.getCluster());
        relatedEntities.addAll(host.getVirtualMachines());

        // Re-reads the runtime from the session rather than reusing the one read in call(); it is
        // reached only after that read returned non-null.
        HostRuntime rt = (HostRuntime) session.get(host.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
        Reference firewallRuntime = rt.getFirewallRuntime();
        if (firewallRuntime != null)
            relatedEntities.add(firewallRuntime);

        return relatedEntities;
    }

}
