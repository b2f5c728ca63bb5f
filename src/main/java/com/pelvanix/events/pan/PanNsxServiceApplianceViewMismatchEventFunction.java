/*
 * Cross-checks what a Panorama manager and its NSX manager each report about Palo Alto service
 * appliances, and builds problem events wherever the two views disagree. call() first builds one
 * entry per host in the Panorama's clusters. It fills those entries from PAN fabric agents owned
 * by the NSX manager, then indexes the Panorama's NSX VM-series devices that have an IP. Four
 * checks then run: devices with no agent, hosts with no agent, agents with no device, and agents
 * with no service VMs. Cluster and agent reloads use the timestamp taken at construction, while
 * the bulk scans read the latest objects; the events come back in an already-completed future.
 */
package com.pelvanix.events.pan;

import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.PanNsxFabricAgentNotFoundOnHostEvent;
import com.pelvanix.model.core.events.PanNsxServiceApplianceViewMismatchEvent;
import com.pelvanix.model.core.events.PanNsxServiceVMNotFoundOnHostEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANNSXVMSeriesDevice;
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

public class PanNsxServiceApplianceViewMismatchEventFunction extends PanNsxBaseEventFunction<PANManager> {

    private ConfigStore configStore;
    private int customerId;
    /**
     * Set once in the constructor and reused for every point-in-time lookup and log line, so
     * calling call() again on the same instance reads the same moment.
     */
    private long currentTime;

    public PanNsxServiceApplianceViewMismatchEventFunction(
            PANManager panManager, int customerId, ISession session, ConfigStore configStore, String eventSource,
            InventoryLookupService invService, Schema nsxSchema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(panManager, session, eventSource, invService, nsxSchema, ec, disabledEventTypes);
        this.configStore = configStore;
        this.customerId = customerId;
        currentTime = Clock.instance().getCurrentTimeMillis();
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        Set<Reference> clusters = panManager.getClusters();
        // nsxManager comes from the base class. Without it, or without clusters, there is nothing
        // to compare, so the result is an empty list rather than a failure.
        if (nsxManager == null || clusters.isEmpty()) {
            logger.info("Either Clusters({}) or Nsx manager({}) not set for Panorama({}) at time({})", clusters.size(),
                    nsxManager != null ? nsxManager.getModelKey() : "null", panManager.getModelKey(), currentTime);
            return akka.dispatch.Futures.successful(events);
        }

        /**
         * Service Appliance VM and Service Device are prepared only when
         * cluster is part of prepared cluster - host is part of the prepared
         * cluster - NSX manager reported the fabric agent for the host on
         * Panorama is added as Partner Service Manager.
         */
        Map<String, PaloAltoPreppedHostInfo>  preppedHostInfoMap = new HashMap<>();
        for (Reference clusterRef : clusters) {
            // Fetch NSX host prep clusters
            Optional<Cluster> clusterOp = ConfigStoreUtils
                    .retrieveCanonicalObject(configStore, clusterRef.getModelKey(), Cluster.class, currentTime);
            // A cluster that cannot be loaded contributes no hosts, so none of its hosts can raise
            // any of the host-level events below.
            if (!clusterOp.isPresent()) {
                logger.error("Failed to find Cluster for mk {} at time {}", clusterRef.getModelKey(), currentTime);
                continue;
            }
            Cluster cluster = clusterOp.get();
            Set<Reference> hosts = cluster.getHosts();
            for (Reference host : hosts) {
                PaloAltoPreppedHostInfo preppedHostInfo = new PaloAltoPreppedHostInfo();
                preppedHostInfo.setCluster(clusterRef);
                preppedHostInfo.setHost(host);
                // Entries are keyed by the host's model key string. If a host appears in two
                // clusters, the entry from whichever cluster the set yields last replaces the
                // earlier one and keeps that cluster.
                preppedHostInfoMap.put(host.getModelKey().getKey(), preppedHostInfo);
            }
        }

        // Holds model key strings of PAN devices named by agents that matched a host in the map;
        // the difference taken further down depends on this set.
        Set<String> fabricAgentsPanDevices = new HashSet<>();

        /**
         * Fetch NSX fabric agents and service VMs from NSX.
         */
        Set<String> serviceDeviceIp = new HashSet<>();
        // This scan reads the latest canonical agents for the customer, not the objects at
        // currentTime.
        Iterable<FabricAgent> fabricAgents = ConfigStoreUtils
                .retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(), ObjectType.NSX_FABRIC_AGENT.getNumber(),
                        FabricAgent.class, customerId);
        for (FabricAgent fabricAgent : fabricAgents) {
            // PAN fabric agents
            if (isPANFabricAgent(fabricAgent)) {
                // IPs are collected from every PAN agent, whatever its NSX manager or host. Only
                // whether the set is empty is used later.
                if (fabricAgent.getServiceDeviceIp() != null && NullOrEmpty.isFalse(fabricAgent.getServiceDeviceIp().getIpAddress())) {
                    serviceDeviceIp.add(fabricAgent.getServiceDeviceIp().getIpAddress());
                }
                Reference host = fabricAgent.getHost();
                // Agents belonging to other NSX managers, or with no host, stop here, although
                // they may already have added an IP above.
                if (fabricAgent.getManager().getModelKey().equals(nsxManager.getModelKey()) && host != null) {
                    // Found PAN Fabric Agent for Host in prepared cluster
                    // Found PAN Service VMs for Host in prepared cluster
                    PaloAltoPreppedHostInfo preppedHostInfo = preppedHostInfoMap.get(host.getModelKey().getKey());
                    // Host is not in any of this Panorama's clusters
                    if (preppedHostInfo == null) {
                        continue;
                    }
                    // If several matching agents name the same host, the last one iterated
                    // overwrites the agent, service VMs and device for that host.
                    preppedHostInfo.setNsxFabricAgent(Reference.createCanonicalRef(fabricAgent));
                    preppedHostInfo.setServiceVMs(fabricAgent.getServiceDevices());
                    preppedHostInfo.setPanDevice(fabricAgent.getPanDevice());
                    if (fabricAgent.getPanDevice() != null) {
                        // A device is recorded only when its agent's host is in this Panorama's
                        // clusters, because the skip above comes first.
                        fabricAgentsPanDevices.add(fabricAgent.getPanDevice().getModelKey().getKey());
                    }
                }
            }
        }

        Map<String, Reference> panDeviceMap = new HashMap<>();
        Iterable<PANNSXVMSeriesDevice> panNsxDevices = ConfigStoreUtils
                .retrieveAllLatest(configStore,
                        BaseCoreEntity.PropertyName._canonical.name(), ObjectType.PAN_NSX_VMSERIES_DEVICE.getNumber(),
                        PANNSXVMSeriesDevice.class, customerId);
        for (PANNSXVMSeriesDevice panDevice : panNsxDevices) {
            // Devices of other Panoramas are dropped. Devices with no IP never enter the map
            // either, so they are never reported as lacking an agent.
            if (panDevice.getManager().getModelKey().equals(panManager.getModelKey())){
                if (panDevice.getIpAddress() != null && NullOrEmpty.isFalse(panDevice.getIpAddress().getIpAddress())) {
                    panDeviceMap.put(panDevice.getModelKey().getKey(), Reference.createCanonicalRef(panDevice));
                }
            }
        }

        // Device-without-agent events are raised only if at least one PAN agent reported a service
        // device IP. For example, with devices {A, B} and agents naming only A, the difference is
        // {B} and one event is raised for B. If no agent has an IP, no event is raised even though
        // neither device is named.
        if (serviceDeviceIp.size() > 0){
            Sets.SetView<String> panDevicesWithoutFabricAgent = Sets.difference(panDeviceMap.keySet(), fabricAgentsPanDevices);
            for (String panDeviceMK :panDevicesWithoutFabricAgent){
                logger.info("Creating event PanNsxServiceApplianceViewMismatchEvent for {}, panDeviceMap {}, fabricAgentsPanDevices{}",
                        panDeviceMK, panDeviceMap, fabricAgentsPanDevices );
                Reference panDeviceRef = panDeviceMap.get(panDeviceMK);
                Reference panRef = Reference.createCanonicalRef(panManager);
                // With no host info and no agent, the event carries only the device and the two
                // managers; cluster, host, agent and appliances stay unset.
                PanNsxServiceApplianceViewMismatchEvent event = getPanNsxServiceApplianceViewMismatchEvent(null, null, panDeviceRef, panRef);
                Set<Reference> relatedEntities = new HashSet<>();
                relatedEntities.add(panRef);
                relatedEntities.add(nsxManager);
                relatedEntities.add(panDeviceRef);
                Set<Reference> anchorEntities = new HashSet<>();
                // This event is anchored on the device; the agent-without-device event below is
                // anchored on the Panorama instead.
                anchorEntities.add(panDeviceRef);
                String msg = "Palo Alto service VM or device has no corresponding security fabric agent reported by NSX";
                updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);
                events.add(event);
            }
        }

        // HashMap iteration order is unspecified, so the order of host events in the result is not
        // stable between runs.
        for (PaloAltoPreppedHostInfo preppedHostInfo : preppedHostInfoMap.values()){
            if (preppedHostInfo.getNsxFabricAgent() == null) {
                // Create event as PAN Agent not found for host in NSX Prepared
                // Cluster
                events.add(addNsxFabricAgentNotFoundEvent(preppedHostInfo));
            }

            // Found Fabric agent containing IP of NSX Service VM but could not
            // find corresponding Service Device.
            if (preppedHostInfo.getNsxFabricAgent() != null && preppedHostInfo.getPanDevice() == null) {
                ModelKey fabricAgentMK = preppedHostInfo.getNsxFabricAgent().getModelKey();
                // The skip below also bypasses the service VM check further down for this host, so
                // a host whose agent can't be reloaded never gets the service-VM-not-found event.
                Optional<FabricAgent> fabricAgentOp = ConfigStoreUtils
                        .retrieveCanonicalObject(configStore, fabricAgentMK, FabricAgent.class, currentTime);
                if (!fabricAgentOp.isPresent()) {
                    logger.error("Failed to fetch FabricAgent for mk {} at time {}", fabricAgentMK, currentTime);
                    continue;
                }
                logger.info("Creating event PanNsxServiceApplianceViewMismatchEvent for {}", fabricAgentMK );
                FabricAgent fabricAgent = fabricAgentOp.get();
                // The mismatch is raised only when the reloaded agent still reports a service
                // device IP; otherwise this host gets no event from this branch.
                if (fabricAgent.getServiceDeviceIp() != null
                        && NullOrEmpty.isFalse(fabricAgent.getServiceDeviceIp().getIpAddress())) {
                    Reference panRef = Reference.createCanonicalRef(panManager);
                    PanNsxServiceApplianceViewMismatchEvent event = getPanNsxServiceApplianceViewMismatchEvent(preppedHostInfo, fabricAgent, null, panRef);
                    Set<Reference> relatedEntities = new HashSet<>();
                    relatedEntities.add(panRef);
                    relatedEntities.add(nsxManager);
                    relatedEntities.add(preppedHostInfo.getNsxFabricAgent());
                    relatedEntities.addAll(fabricAgent.getServiceDevices());
                    relatedEntities.add(preppedHostInfo.getCluster());
                    Set<Reference> anchorEntities = new HashSet<>();
                    // Anchored on the Panorama, while the agent and its service devices appear
                    // only among the related entities.
                    anchorEntities.add(panRef);
                    String msg = "NSX security fabric agent has no corresponding Palo Alto device reported by Panorama";
                    updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);
                    events.add(event);
                }
            }

            // This runs only when an agent was matched, which means the service VMs were set from
            // that agent. A host with no agent gets only the agent-not-found event.
            if (preppedHostInfo.getNsxFabricAgent() != null && preppedHostInfo.getServiceVMs().isEmpty()) {
                events.add(addNsxServiceVMNotFoundEvent(preppedHostInfo));
            }
        }
        return akka.dispatch.Futures.successful(events);
    }

    /**
     * An agent counts as PAN when its partner service manager reference has the PAN_MANAGER object
     * type. This does not check which Panorama it is; agents with no partner service manager are
     * excluded.
     */
    private boolean isPANFabricAgent(FabricAgent fabricAgent) {
        return fabricAgent.getPartnerServiceManager() != null
                && ObjectType.PAN_MANAGER.getNumber() == fabricAgent.getPartnerServiceManager().getModelKey()
                .getObjectType();
    }

    /**
     * Shared builder for both mismatch cases. Each caller passes null for what it lacks: either
     * the host info and agent, or the device. The managers are always set, and the event type is
     * set here and again by updateBaseEventFields.
     */
    private PanNsxServiceApplianceViewMismatchEvent getPanNsxServiceApplianceViewMismatchEvent(PaloAltoPreppedHostInfo preppedHostInfo,
            FabricAgent fabricAgent, Reference panDeviceRef, Reference panRef){
        PanNsxServiceApplianceViewMismatchEvent event = new PanNsxServiceApplianceViewMismatchEvent();
        event.setManager(panRef);
        event.setNsxManager(nsxManager);
        event.setEventType(ObjectType.PROBLEM);
        event.setPanDevice(panDeviceRef);
        if (preppedHostInfo != null ){
            event.setCluster(preppedHostInfo.getCluster());
            event.setNsxFabricAgent(preppedHostInfo.getNsxFabricAgent());
        }
        if (fabricAgent != null) {
            event.setHost(fabricAgent.getHost());
            event.setServiceAppliances(fabricAgent.getServiceDevices());
        }
        return event;
    }

    /**
     * Unlike the mismatch event, here the NSX manager is stored as the manager and the Panorama as
     * panManager. The device may be null, because this check does not require one.
     */
    private PanNsxServiceVMNotFoundOnHostEvent addNsxServiceVMNotFoundEvent(PaloAltoPreppedHostInfo preppedHostInfo) {
        PanNsxServiceVMNotFoundOnHostEvent event = new PanNsxServiceVMNotFoundOnHostEvent();
        Reference panRef = Reference.createCanonicalRef(panManager);
        event.setManager(nsxManager);
        event.setPanManager(panRef);
        event.setEventType(ObjectType.PROBLEM);
        event.setHost(preppedHostInfo.getHost());
        event.setCluster(preppedHostInfo.getCluster());
        event.setNsxFabricAgent(preppedHostInfo.getNsxFabricAgent());
        event.setPanDevice(preppedHostInfo.getPanDevice());

        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(panRef);
        relatedEntities.add(nsxManager);
        relatedEntities.add(preppedHostInfo.getHost());
        relatedEntities.add(preppedHostInfo.getCluster());

        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(preppedHostInfo.getHost());

        String msg = "A Palo Alto Networks' security appliance VM was not found on a host in an NSX prepared cluster.";
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Called only for hosts with no matched agent, so the event carries just the host, the cluster
     * and both managers.
     */
    private PanNsxFabricAgentNotFoundOnHostEvent addNsxFabricAgentNotFoundEvent(PaloAltoPreppedHostInfo preppedHostInfo){
        logger.info("Raising event PanNsxFabricAgentNotFoundOnHostEvent on Host {}", preppedHostInfo.getHost().getModelKey());
        PanNsxFabricAgentNotFoundOnHostEvent event = new PanNsxFabricAgentNotFoundOnHostEvent();
        Reference panRef = Reference.createCanonicalRef(panManager);
        event.setManager(nsxManager);
        event.setPanManager(panRef);
        event.setEventType(ObjectType.PROBLEM);
        event.setHost(preppedHostInfo.getHost());
        event.setCluster(preppedHostInfo.getCluster());

        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(panRef);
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
