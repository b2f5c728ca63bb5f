/*
 * Raises a PROBLEM event for each host in a Check Point gateway cluster whose Check Point NSX
 * fabric agent, under this function's NSX manager, lists no service VMs. The call method collects
 * clusters from the customer's latest Check Point gateway cluster records, expands their hosts
 * into a map of CheckpointPreppedHostInfo keyed by host model key, and attaches agent and service
 * VMs from matching fabric agents. It then scans the map for hosts with an agent but no service
 * VMs. Lookups use the time captured in the constructor, and the events come back in a completed
 * Future.
 */
package com.pelvanix.events.checkpoint;

import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.CheckpointNsxServiceVMNotFoundOnHostEvent;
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

public class CheckpointNsxServiceVMProblemEventFunction
        extends CheckpointNsxBaseEventFunction<GenericFirewallManagerData> {
  private ConfigStore configStore;
  private int customerId;
  /**
   * Set once at construction; every cluster lookup in call reads the store as of this instant.
   */
  private long currentTime;

  public CheckpointNsxServiceVMProblemEventFunction(
      final GenericFirewallManagerData checkpointManager,
      final int customerId,
      final ISession session,
      final ConfigStore configStore,
      final String eventSource,
      final InventoryLookupService invService,
      final Schema schema,
      final ExecutionContext ec,
      final Set<ObjectType> disabledEventTypes) {
    super(checkpointManager, session, eventSource, invService, schema, ec, disabledEventTypes);
    this.configStore = configStore;
    this.customerId = customerId;
    this.currentTime = Clock.instance().getCurrentTimeMillis();
  }

  @Override
  public Future<Iterable<IEvent>> call() throws Exception {
    List<IEvent> events = new ArrayList<>();
    // A set, so a cluster shared by several device group records is fetched once.
    Set<Reference> clusters = new HashSet<>();

    Iterable<GenericFirewallDeviceGroupData> deviceGroupDataList =
        ConfigStoreUtils.retrieveAllLatest(
            configStore,
            BaseCoreEntity.PropertyName._canonical.name(),
            ObjectType.CHECKPOINT_GATEWAY_CLUSTER.getNumber(),
            GenericFirewallDeviceGroupData.class,
            customerId);
    for (GenericFirewallDeviceGroupData deviceGroupData : deviceGroupDataList) {
      clusters.add(deviceGroupData.getCluster());
    }

    // Keyed by host model key string; a host listed in two clusters keeps the entry of whichever
    // cluster the HashSet yields last.
    Map<String, CheckpointPreppedHostInfo> preppedHostInfoMap = new HashMap<>();
    for (Reference clusterRef : clusters) {
      Optional<Cluster> clusterOp =
          ConfigStoreUtils.retrieveCanonicalObject(
              configStore, clusterRef.getModelKey(), Cluster.class, currentTime);
      // A cluster absent at currentTime is logged and skipped, so none of its hosts can raise an
      // event.
      if (!clusterOp.isPresent()) {
        logger.error(
            "Failed to find Cluster for mk {} at time {}", clusterRef.getModelKey(), currentTime);
        continue;
      }
      Cluster cluster = clusterOp.get();
      for (Reference hostRef : cluster.getHosts()) {
        CheckpointPreppedHostInfo preppedHostInfo = new CheckpointPreppedHostInfo();
        preppedHostInfo.setCluster(clusterRef);
        preppedHostInfo.setHost(hostRef);
        preppedHostInfoMap.put(hostRef.getModelKey().getKey(), preppedHostInfo);
      }
    }

    Iterable<FabricAgent> fabricAgentList =
        ConfigStoreUtils.retrieveAllLatest(
            configStore,
            BaseCoreEntity.PropertyName._canonical.name(),
            ObjectType.NSX_FABRIC_AGENT.getNumber(),
            FabricAgent.class,
            customerId);
    for (com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent : fabricAgentList) {
      if (!isCheckpointFabricAgent(fabricAgent)) {
        continue;
      }
      Reference hostRef = fabricAgent.getHost();
      // Only agents of this function's NSX manager that name a host are considered; hosts outside
      // every gateway cluster are skipped below.
      if (fabricAgent.getManager().getModelKey().equals(nsxManager.getModelKey()) && hostRef != null) {
        CheckpointPreppedHostInfo preppedHostInfo =
            preppedHostInfoMap.get(hostRef.getModelKey().getKey());
        // host does not belong to any Check Point gateway cluster
        if (preppedHostInfo == null) {
          continue;
        }
        // Gateway is not filled here, so events from this class carry the entry's null gateway.
        preppedHostInfo.setNsxFabricAgent(Reference.createCanonicalRef(fabricAgent));
        preppedHostInfo.setServiceVMs(fabricAgent.getServiceDevices());
      }
    }

    for (CheckpointPreppedHostInfo preppedHostInfo : preppedHostInfoMap.values()) {
      // getServiceVMs is never null, because the entry's set starts empty and the setter only
      // clears and copies; an agent reporting null devices therefore leaves it empty and raises an
      // event.
      if (preppedHostInfo.getNsxFabricAgent() != null && preppedHostInfo.getServiceVMs().isEmpty()) {
        events.add(addNsxServiceVMNotFoundEvent(preppedHostInfo));
      }
    }

    return Futures.successful(events);
  }

  /**
   * Builds one not-found event from a host entry that has an agent but no service VMs.
   */
  private CheckpointNsxServiceVMNotFoundOnHostEvent addNsxServiceVMNotFoundEvent(
      final CheckpointPreppedHostInfo preppedHostInfo) {
    CheckpointNsxServiceVMNotFoundOnHostEvent event =
        new CheckpointNsxServiceVMNotFoundOnHostEvent();

    final Reference managerRef = Reference.createCanonicalRef(checkpointManager);
    event.setManager(nsxManager);
    event.setCheckpointManager(managerRef);
    event.setEventType(ObjectType.PROBLEM);
    event.setHost(preppedHostInfo.getHost());
    event.setCluster(preppedHostInfo.getCluster());
    event.setNsxFabricAgent(preppedHostInfo.getNsxFabricAgent());
    event.setGateway(preppedHostInfo.getGateway());

    Set<Reference> relatedEntities = new HashSet<>();
    relatedEntities.add(managerRef);
    relatedEntities.add(nsxManager);
    relatedEntities.add(preppedHostInfo.getHost());
    relatedEntities.add(preppedHostInfo.getCluster());

    // Anchored on the host, whereas related entities also include both managers and the cluster.
    Set<Reference> anchorEntities = new HashSet<>();
    anchorEntities.add(preppedHostInfo.getHost());

    String msg =
        "A Checkpoint' service appliance VM was not found on a host in an NSX prepared cluster.";

    updateBaseEventFields(
        event, relatedEntities, anchorEntities, eventSource, msg, ObjectType.PROBLEM);

    return event;
  }
}
