/*
 * On each scheduled run, and for every customer, gathers the keys of the three firewall object
 * types and reads each firewall's runtime. It maps every host named in that runtime's version
 * infos to a reference to the runtime. Then, for each host found in inventory, it sets the host
 * runtime's associated firewall references and runs computeFirewallRuntimeWithinHostRuntime, which
 * appends output messages to one shared list. A failure inside one customer is logged and the loop
 * moves on to the next, so messages already gathered for earlier customers are still returned.
 */
package com.pelvanix.programs.firewall;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.programs.utils.InventoryBasedFetcher;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Compute and store below Host and VM firewall runtime objects.
 * 1. Scheduled computation
 * 2. HostRuntime
 */
public class HostFirewallRuntimeComputeTimedProcessor extends BaseSDMProcessor {
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        logger.info("Start timed program to compute host and VM firewall runtime info...");
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        // The customer list is fetched with a blocking get before the loop starts.
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            logger.info("Start timed program to compute host and VM firewall runtime info for customer {}", customerId);
            try {
                // Each customer gets its own session at the current clock time, using the
                // version-max-time variant rather than a message timestamp.
                ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                        dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);

                // distributed firewall runtimes
                Iterable<ModelKey> distfwModelKeys = session.
                        getAllModelKeys(customerId, ObjectType.DISTRIBUTED_FIREWALL,
                                BaseCoreEntity.PropertyName._canonical.name()).get();

                Iterable<ModelKey> nsxtFirewallModelKeys = session.
                        getAllModelKeys(customerId, ObjectType.NSXT_FIREWALL,
                                BaseCoreEntity.PropertyName._canonical.name()).get();

                Iterable<ModelKey> policymanagerFirewallModelKeys = session.
                        getAllModelKeys(customerId, ObjectType.POLICYMANAGER_FIREWALL,
                                BaseCoreEntity.PropertyName._canonical.name()).get();

                // The three results are merged into one set, so a firewall key returned by more
                // than one query is processed once.
                Set<ModelKey> fwModelKeys = Sets.newHashSet(distfwModelKeys);
                fwModelKeys.addAll(Sets.newHashSet(nsxtFirewallModelKeys));
                fwModelKeys.addAll(Sets.newHashSet(policymanagerFirewallModelKeys));

                // map between host and its fw runtime references
                SetMultimap<ModelKey, Reference> hostFwRuntimeMultiMap = HashMultimap.create();

                for (ModelKey fwMk : fwModelKeys) {
                    // A firewall with no runtime yields null here and is skipped below with an
                    // error log, so its hosts get no reference from it.
                    FirewallRuntime fwRuntime = (FirewallRuntime) session.get(fwMk,
                            BaseCoreEntity.PropertyName._runtime.name()).get();

                    if (fwRuntime == null) {
                        logger.error("FirewallRuntime does not exist for fw {}", fwMk.getKey());
                        continue;
                    }
                    // One reference per firewall runtime is shared by every host that runtime
                    // lists.
                    Reference fwRef = Reference.createRuntimeRefWithName(fwRuntime);
                    fwRuntime.getVersionRuntimeInfos().forEach(fwVersionInfo -> {
                        ModelKey elementMk = fwVersionInfo.getElement().getModelKey();

                        //Host level links should be computed (object type 4 is host)
                        if (elementMk.getObjectType() == ObjectType.HOST_VALUE) {
                            // Because the multimap is set-valued, a host listed in two version
                            // infos of the same firewall still holds that firewall's reference
                            // once.
                            hostFwRuntimeMultiMap.put(elementMk, fwRef);
                        }
                    });
                }

                InventoryBasedFetcher inventoryBasedFetcher = new InventoryBasedFetcher(session, dataModel);
                // Hosts come from inventory, not from the multimap, so a host that no firewall
                // lists still gets processed, with the empty set that Guava's get returns for an
                // absent key.
                Set<ModelKey> hostModelKeys = inventoryBasedFetcher.getAllModelKeys(customerId, ObjectType.HOST);
                for (ModelKey hostMK : hostModelKeys) {
                    runFirewallRuntimeComputation(session, hostFwRuntimeMultiMap.get(hostMK), hostMK, retSdms);
                }
                logger.info("End host firewall computation for customer {}", customerId);

            } catch (Exception ex) {
                logger.error("Exception occured", ex);
            }
        }
        // Always returns a present Optional, holding an empty list when no customer produced
        // messages.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    /**
     * Loads the host runtime, replaces its associated firewall references with the given set, and
     * runs the host-level computation, which may add messages to retSdms.
     */
    private void runFirewallRuntimeComputation(ISession session,
                                               Set<Reference> fwRuntimes,
                                               ModelKey hostMK,
                                               List<SelfDescribingMessageDO> retSdms) {

        HostFirewallRuntimeComputation hostFirewallRuntimeComputation = new HostFirewallRuntimeComputation();

        // A fetch exception is logged and treated the same as a missing runtime: the host is
        // skipped.
        HostRuntime hostRuntime = null;
        try {
            hostRuntime = (HostRuntime) session.get(hostMK, BaseCoreEntity.PropertyName._runtime.name()).get();
        } catch (Exception e) {
            logger.error("Exception fetching host Runtime ", e);
        }
        if (hostRuntime == null) {
            logger.info("Did not find Host Runtime for {}", hostMK.getKey());
            return;
        }

        // This is done before the computation call, so the host runtime handed to it already
        // carries this run's firewall references.
        hostRuntime.setAssociatedFirewallRuntimes(fwRuntimes);

        hostFirewallRuntimeComputation.computeFirewallRuntimeWithinHostRuntime(hostRuntime, session, retSdms);
    }
}
