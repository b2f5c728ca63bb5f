package com.pelvanix.events.checkpoint;

import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.CheckpointNsxFabricAgentNotFoundOnHostEvent;
import com.pelvanix.model.core.events.IEvent;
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

/**
 *
 * An event function to raise events for Problems with NSX Fabric Agents and prepared clusters.
 *
 * Currently the only condition this event function checks is this:
 *
 * If a cluster has been prepared for Check Point
 * then every host in that cluster needs to have a Fabric Agent from NSX manager
 *
 */
public class CheckpointNsxFabricAgentProblemEventFunction extends CheckpointNsxBaseEventFunction<GenericFirewallManagerData> {

    private ConfigStore configStore;
    private int customerId;
    private long currentTime;

    public CheckpointNsxFabricAgentProblemEventFunction(GenericFirewallManagerData checkpointManager, int customerId, ISession session,
                                                      ConfigStore configStore, String eventSource, InventoryLookupService invService,
                                                       Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(checkpointManager, session, eventSource, invService, schema, ec, disabledEventTypes);

        this.configStore = configStore;
        this.customerId = customerId;
        // Captured once at construction. Every cluster lookup in call() reads at this instant, so
        // a reused instance keeps seeing the same time.
        this.currentTime = Clock.instance().getCurrentTimeMillis();
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        Set<Reference> clusters = new HashSet<>();
        // Collects clusters from all Check Point gateway clusters of the customer. The set drops
        // duplicates when several device groups point at the same cluster.
        Iterable<GenericFirewallDeviceGroupData> deviceGroupDataList =
                ConfigStoreUtils.retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                        ObjectType.CHECKPOINT_GATEWAY_CLUSTER.getNumber(), GenericFirewallDeviceGroupData.class, customerId);
        for (GenericFirewallDeviceGroupData deviceGroupData: deviceGroupDataList) {
            clusters.add(deviceGroupData.getCluster());
        }

        // prepare the map with host mk as key in which we can add Fabric Agents
        Map<String, CheckpointPreppedHostInfo> preppedHostInfoMap = new HashMap<>();

        for (Reference clusterRef: clusters) {
            // A cluster that cannot be found is logged and skipped, so its hosts raise no events.
            Optional<Cluster> clusterOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, clusterRef.getModelKey(), Cluster.class, currentTime);
            if (!clusterOp.isPresent()) {
                logger.error("Failed to find Cluster for mk {} at time {}", clusterRef.getModelKey(), currentTime);
                continue;
            }

            Cluster cluster = clusterOp.get();
            // now add all hosts of this cluster to the map
            for (Reference hostRef: cluster.getHosts()) {
                CheckpointPreppedHostInfo preppedHostInfo = new CheckpointPreppedHostInfo();
                preppedHostInfo.setCluster(clusterRef);
                preppedHostInfo.setHost(hostRef);
                logger.info("prepped host info :{}", preppedHostInfo);
                // Keyed by the host model key string. A host that appears in several clusters
                // keeps only the last cluster put here.
                preppedHostInfoMap.put(hostRef.getModelKey().getKey(), preppedHostInfo);
            }
        }

        // Now iterate all NSX fabric agents
        // and add the nsx fabric agent to the CheckpointPreppedHostInfo value in the prepped host map
        // if the Fabric agent belongs to the correct manager and the host in the Fabric agent is in the prepped host map
        Iterable<FabricAgent> fabricAgentList = ConfigStoreUtils.retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                ObjectType.NSX_FABRIC_AGENT.getNumber(), FabricAgent.class, customerId);
        for (FabricAgent fabricAgent: fabricAgentList) {
            // ignore non checkpoint fabric agents
            if (!isCheckpointFabricAgent(fabricAgent)) {
                continue;
            }

            // Agents are matched to the NSX manager by model key, using the reference taken in the
            // base class.
            Reference hostRef = fabricAgent.getHost();
            // if this checkpoint fabric agent is not from the concerned NSX manager then ignore
            // also ignore checkpoint fabric agent without a host reference
            if (!fabricAgent.getManager().getModelKey().equals(nsxManager.getModelKey()) ||
                    hostRef == null) {
                continue;
            }

            // Agents on hosts outside every prepared cluster are ignored.
            CheckpointPreppedHostInfo preppedHostInfo = preppedHostInfoMap.get(hostRef.getModelKey().getKey());
            if (preppedHostInfo == null) {
                continue;
            }
            // If several agents match one host, the last one is kept; any match is enough to clear
            // that host.
            preppedHostInfo.setNsxFabricAgent(Reference.createCanonicalRef(fabricAgent));
        }

        // Finally add events for checkpoint hosts that don't have an associated NSX fabric agent
        // this implies a problem with service installation on those hosts
        for (CheckpointPreppedHostInfo preppedHostInfo: preppedHostInfoMap.values()) {
            // Each host left without an agent gives one event. With no prepared clusters the list
            // is empty.
            if (preppedHostInfo.getNsxFabricAgent() == null) {
                events.add(addNsxFabricAgentNotFoundEvent(preppedHostInfo));
            }
        }

        // All work runs synchronously, so the returned future is already completed.
        return Futures.successful(events);
    }

    /**
     * The host is the only anchor. Related entities are the Check Point manager, the NSX manager,
     * the host and its cluster.
     */
    private CheckpointNsxFabricAgentNotFoundOnHostEvent addNsxFabricAgentNotFoundEvent(CheckpointPreppedHostInfo preppedHostInfo) {
        logger.info("Raising event CheckpointNsxFabricAgentNotFoundOnHostEvent on Host {}", preppedHostInfo.getHost().getModelKey());

        CheckpointNsxFabricAgentNotFoundOnHostEvent event = new CheckpointNsxFabricAgentNotFoundOnHostEvent();
        Reference managerRef = Reference.createCanonicalRef(checkpointManager);
        event.setManager(nsxManager);
        event.setCheckpointManager(managerRef);
        event.setEventType(ObjectType.PROBLEM);
        event.setHost(preppedHostInfo.getHost());
        event.setCluster(preppedHostInfo.getCluster());

        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(managerRef);
        relatedEntities.add(nsxManager);
        relatedEntities.add(preppedHostInfo.getHost());
        relatedEntities.add(preppedHostInfo.getCluster());

        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(preppedHostInfo.getHost());

        String msg = "Security Fabric Agent not reported by NSX for a Host which belongs to a prepared cluster";

        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);

        return event;
    }
}
