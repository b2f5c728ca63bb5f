/*
 * Finds hosts in Check Point gateway clusters whose Check Point NSX fabric agent, under this
 * function's NSX manager, reports no gateway, and raises a PROBLEM event for each such agent that
 * reports a service device address. The call method first gathers the clusters named by the
 * customer's latest Check Point gateway cluster records. It then expands each cluster's hosts into
 * a map of CheckpointPreppedHostInfo keyed by host model key, fills in agent, service VMs and
 * gateway from matching fabric agents, and finally scans the map to build events. Cluster and
 * agent lookups read the store at the time captured in the constructor, and the events come back
 * in an already completed Future.
 */
package com.pelvanix.events.checkpoint;

import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.CheckpointNsxServiceApplianceViewMismatchEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.FabricAgent;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class CheckpointNsxServiceApplianceViewMismatchEventFunction extends CheckpointNsxBaseEventFunction {
    private ConfigStore configStore;
    private int customerId;
    /**
     * Captured once at construction, so every canonical lookup in a call reads the store as of the
     * moment this function was created, not when call runs.
     */
    private long currentTime;

    public CheckpointNsxServiceApplianceViewMismatchEventFunction(
        final GenericFirewallManagerData checkpointManager,
        final int customerId,
        final ISession session,
        final ConfigStore configStore,
        final String eventSource,
        final InventoryLookupService invService,
        final Schema schema,
        final ExecutionContext ec,
        final Set<ObjectType> disabledEventTypes
    ) {
        super(checkpointManager, session, eventSource, invService, schema, ec, disabledEventTypes);
        this.configStore = configStore;
        this.customerId = customerId;
        this.currentTime = Clock.instance().getCurrentTimeMillis();
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // A set, so a cluster named by several device group records is looked up only once.
        Set<Reference> clusters = new HashSet<>();

        Iterable<GenericFirewallDeviceGroupData> deviceGroupDataList = ConfigStoreUtils.retrieveAllLatest(
            configStore,
            BaseCoreEntity.PropertyName._canonical.name(),
            ObjectType.CHECKPOINT_GATEWAY_CLUSTER.getNumber(),
            GenericFirewallDeviceGroupData.class,
            customerId
        );
        for (GenericFirewallDeviceGroupData deviceGroupData : deviceGroupDataList) {
            clusters.add(deviceGroupData.getCluster());
        }

        // Keyed by the host's model key string, so a host in more than one cluster keeps only the
        // entry of the cluster visited last, and HashSet iteration order decides which one that
        // is.
        Map<String, CheckpointPreppedHostInfo> preppedHostInfoMap = new HashMap<>();
        for (Reference clusterRef : clusters) {
            Optional<Cluster> clusterOp = ConfigStoreUtils.retrieveCanonicalObject(
                configStore,
                clusterRef.getModelKey(),
                Cluster.class,
                currentTime
            );
            // A cluster missing at currentTime is logged and skipped, so its hosts get no entries
            // and can raise no events.
            if (!clusterOp.isPresent()) {
                logger.error(
                    "Failed to find Cluster for mk {} at time {}",
                    clusterRef.getModelKey(),
                    currentTime
                );
                continue;
            }
            Cluster cluster = clusterOp.get();
            for (Reference hostRef : cluster.getHosts()) {
                CheckpointPreppedHostInfo preppedHostInfo = new CheckpointPreppedHostInfo();
                preppedHostInfo.setCluster(clusterRef);
                preppedHostInfo.setHost(hostRef);
                logger.info("prepped host info :{}", preppedHostInfo);
                preppedHostInfoMap.put(hostRef.getModelKey().getKey(), preppedHostInfo);
            }
        }

        Iterable<FabricAgent> fabricAgentList = ConfigStoreUtils.retrieveAllLatest(
            configStore,
            BaseCoreEntity.PropertyName._canonical.name(),
            ObjectType.NSX_FABRIC_AGENT.getNumber(),
            FabricAgent.class,
            customerId
        );
        for (FabricAgent fabricAgent : fabricAgentList) {
            // Agents that isCheckpointFabricAgent rejects never touch the map.
            if (!isCheckpointFabricAgent(fabricAgent)) {
                continue;
            }
            Reference hostRef = fabricAgent.getHost();
            // Only agents of this function's NSX manager that name a host can be matched to a map
            // entry.
            if (fabricAgent.getManager().getModelKey().equals(nsxManager.getModelKey()) && hostRef != null) {
                CheckpointPreppedHostInfo preppedHostInfo = preppedHostInfoMap.get(
                    hostRef.getModelKey().getKey());
                // host does not belong to any Check Point gateway cluster
                if (preppedHostInfo == null) {
                    continue;
                }
                // If several agents name the same host, the last one iterated overwrites these
                // three fields.
                preppedHostInfo.setNsxFabricAgent(Reference.createCanonicalRef(fabricAgent));
                // The setter copies into the entry's own set, so a null device list leaves it
                // empty.
                preppedHostInfo.setServiceVMs(fabricAgent.getServiceDevices());
                // A null gateway here is what marks the host as a mismatch candidate in the scan
                // below.
                preppedHostInfo.setGateway(fabricAgent.getCheckpointGateway());
            }
        }

        for (CheckpointPreppedHostInfo preppedHostInfo : preppedHostInfoMap.values()) {
            // Hosts with no matching agent are skipped; only entries whose agent named no gateway
            // go on to the store lookup.
            if (preppedHostInfo.getNsxFabricAgent() != null && preppedHostInfo.getGateway() == null) {
                ModelKey fabricAgentMK = preppedHostInfo.getNsxFabricAgent().getModelKey();
                // Re-reads the agent at currentTime to get its service device address, which the
                // map entry does not hold.
                Optional<FabricAgent> fabricAgentOp = ConfigStoreUtils.retrieveCanonicalObject(
                    configStore,
                    fabricAgentMK,
                    FabricAgent.class,
                    currentTime
                );
                if (!fabricAgentOp.isPresent()) {
                    logger.error(
                        "Failed to fetch FabricAgent for mk {} at time {}",
                        fabricAgentMK,
                        currentTime
                    );
                    continue;
                }
                logger.info("Creating event CheckpointNsxServiceApplianceViewMismatchEvent for {}", fabricAgentMK);
                FabricAgent fabricAgent = fabricAgentOp.get();
                // An event is built only when the address object exists and its IP string is
                // non-empty; for example, an agent with no gateway and an empty IP yields no
                // event.
                if ((fabricAgent.getServiceDeviceIp() != null) &&
                    !NullOrEmpty.isTrue(fabricAgent.getServiceDeviceIp().getIpAddress())) {
                    Reference managerRef = Reference.createCanonicalRef(checkpointManager);
                    events.add(getApplianceViewMismatchEvent(preppedHostInfo, fabricAgent, null, managerRef));
                }
            }
        }

        // All work runs synchronously inside call; the Future is returned already completed.
        return Futures.successful(events);
    }

    /**
     * Fills one mismatch event from the host entry and the re-read agent; call passes null for
     * gateway, so events from call carry no gateway.
     */
    private CheckpointNsxServiceApplianceViewMismatchEvent getApplianceViewMismatchEvent(
        final CheckpointPreppedHostInfo preppedHostInfo,
        final FabricAgent fabricAgent,
        final Reference gateway,
        final Reference managerRef) {
        CheckpointNsxServiceApplianceViewMismatchEvent event = new CheckpointNsxServiceApplianceViewMismatchEvent();

        event.setCheckpointManager(managerRef);
        event.setNsxManager(this.nsxManager);
        event.setEventType(ObjectType.PROBLEM);
        event.setGateway(gateway);

        if (preppedHostInfo != null) {
            event.setCluster(preppedHostInfo.getCluster());
            event.setNsxFabricAgent(preppedHostInfo.getNsxFabricAgent());
        }

        if (fabricAgent != null) {
            event.setHost(fabricAgent.getHost());
            event.setServiceAppliances(fabricAgent.getServiceDevices());
        }

        // Related entities cover both managers, the agent, every service device and the cluster;
        // the HashSet collapses any duplicates.
        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(managerRef);
        relatedEntities.add(nsxManager);
        relatedEntities.add(preppedHostInfo.getNsxFabricAgent());
        relatedEntities.addAll(fabricAgent.getServiceDevices());
        relatedEntities.add(preppedHostInfo.getCluster());

        Set<Reference> anchorEntities = new HashSet<>();
        // The event is anchored on the Check Point manager alone, not on the host or agent.
        anchorEntities.add(managerRef);

        String msg = "NSX security fabric agent has no corresponding Check Point Service VM "
            + "reported by Check Point";

        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);

        return event;
    }

}
