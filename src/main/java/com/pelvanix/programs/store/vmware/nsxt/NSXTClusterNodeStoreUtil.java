/*
 * Copies NSX-T cluster-node data onto manager-node and controller entities, and turns connectivity
 * and service statuses into open or close custom event messages appended to lists the caller
 * supplies. The constructor keeps the session helpers and one timestamp, which becomes the time of
 * each message built here. It also builds the service-name-to-event map once. mapManagerNodeStatus
 * updates a manager node, creates its file-system entities through storeFileSystems and emits one
 * connectivity event. mapControllerNodeStatus and updateControllerNode do similar work for
 * controllers, and processServicesStatus feeds each service through generateServiceEvents.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import static com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils.createCustomEventSDM;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTClusterNodeInfo;
import com.pelvanix.dp.nsxt.NSXTMPServiceStatus;
import com.pelvanix.dp.nsxt.NSXTMPServiceStatuses;
import com.pelvanix.dp.nsxt.NSXTNodeFileSystem;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NodeFileSystem;
import com.pelvanix.model.core.NodeStatusProperty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo.OperationType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTController;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPService;
import com.pelvanix.modelnew.core.Node;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state across runs beyond the constructor arguments, so one instance serves one
 * processing pass that shares a single currentTime.
 */
public class NSXTClusterNodeStoreUtil {
  protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
  private SessionUtils sessionUtils;
  private final IReadSession session;
  /**
   * Passed to every createCustomEventSDM and createGenericReferenceSDM call, so all messages from
   * one instance carry the same time.
   */
  private final long currentTime;
  /**
   * Keys are full names that include the "nsx.service." prefix, matching the names
   * processServicesStatus builds; the empty map is replaced in the constructor.
   */
  private Map<String, ObjectType> serviceNameToEvent = new HashMap<>();

  public NSXTClusterNodeStoreUtil(
      SessionUtils sessionUtils, IReadSession session, long currentTime) {
    this.sessionUtils = sessionUtils;
    this.session = session;
    this.currentTime = currentTime;
    // Filled here so that generateServiceEvents can look up event types from the first call
    // onward.
    serviceNameToEvent = setServiceEventsMap();
  }

  /**
   * Mutates nsxtMpNode in place, appends new file-system entities to ret and exactly one
   * connectivity event to sdms; customerId scopes the entity and model-key lookups.
   */
  public void mapManagerNodeStatus(
      NSXTMPNode nsxtMpNode,
      NSXTClusterNodeInfo nsxtClusterNodeInfo,
      List<SelfDescribingMessageDO> sdms,
      int customerId,
      List<IEntity> ret) {

    // A null info returns before any event is added, so not even a CLOSE is sent for this node.
    if (nsxtClusterNodeInfo == null) {
      return;
    }
    // Null values are skipped, so a field missing from this update keeps the node's previous
    // value.
    Optional.ofNullable(nsxtClusterNodeInfo.getMgmtClusterStatus())
        .ifPresent(nsxtMpNode::setMgmtClusterStatus);
    Optional.ofNullable(nsxtClusterNodeInfo.getVersion())
        .ifPresent(nsxtMpNode::setVersion);
    if (nsxtClusterNodeInfo.hasIpAddress()) {
      // A /32 prefix records the address as a single host.
      nsxtMpNode.setIpAddress(IpAddress.create(nsxtClusterNodeInfo.getIpAddress(), 32));
    }

    if (nsxtClusterNodeInfo.hasNodeStatus()) {
      // Reusing the existing property keeps CPU, memory or swap values that this update does not
      // carry.
      NodeStatusProperty nodeStatusProperty =
          nsxtMpNode.getNodeStatusProperty() != null
              ? nsxtMpNode.getNodeStatusProperty()
              : new NodeStatusProperty();
      if (nsxtClusterNodeInfo.getNodeStatus().hasCpuCores()) {
        nodeStatusProperty.setCpuCores(nsxtClusterNodeInfo.getNodeStatus().getCpuCores());
      }
      if (nsxtClusterNodeInfo.getNodeStatus().hasMemTotal()) {
        nodeStatusProperty.setMemTotal(nsxtClusterNodeInfo.getNodeStatus().getMemTotal());
      }
      if (nsxtClusterNodeInfo.getNodeStatus().hasSwapTotal()) {
        nodeStatusProperty.setSwapTotal(nsxtClusterNodeInfo.getNodeStatus().getSwapTotal());
      }
      nsxtMpNode.setNodeStatusProperty(nodeStatusProperty);
      // File systems are only processed when node status is present; without it no file-system
      // entities are created.
      List<NSXTNodeFileSystem> fileSystems =
          nsxtClusterNodeInfo.getNodeStatus().getFileSystemsList();
      storeFileSystems(fileSystems, nsxtMpNode, customerId, ret);
    }
    // The status is read back from the node after the update, so a missing status in this info
    // leaves the earlier value in charge. Any value other than exactly "CONNECTED", null included,
    // opens the event; "DISCONNECTED" gives OPEN and "CONNECTED" gives CLOSE.
    if (!"CONNECTED".equals(nsxtMpNode.getMgmtClusterStatus())) {
      sdms.add(
          createCustomEventSDM(
              ObjectType.NSXTMPNodeToMgmtClusterConnectivityEvent,
              nsxtMpNode.getModelKey(),
              Lists.newArrayList(nsxtMpNode.getManager().getModelKey()),
              nsxtMpNode.getManager().getModelKey(),
              OperationType.OPEN,
              currentTime));
      logger.info(
          "Opening NSXTMPNodeToMgmtClusterConnectivityEvent event for nsxt mp node {}",
          nsxtMpNode.getModelKey().getKey());
    } else {
      sdms.add(
          createCustomEventSDM(
              ObjectType.NSXTMPNodeToMgmtClusterConnectivityEvent,
              nsxtMpNode.getModelKey(),
              Lists.newArrayList(nsxtMpNode.getManager().getModelKey()),
              nsxtMpNode.getManager().getModelKey(),
              OperationType.CLOSE,
              currentTime));
      logger.info(
          "Closing any open NSXTMPNodeToMgmtClusterConnectivityEvent event for nsxt mp node {}",
          nsxtMpNode.getModelKey().getKey());
    }
  }

  /**
   * Each file system's guid comes from the node's vendor id, file-system name and mount, so the
   * same pair maps to the same stored object on later runs. A failure on one entry is logged and
   * skipped, and the remaining entries still run; a failed entry is neither added to ret nor
   * referenced from the node.
   */
  private void storeFileSystems(
      List<NSXTNodeFileSystem> fileSystems, NSXTMPNode mpNode, int customerId, List<IEntity> ret) {

    fileSystems.forEach(
        fs -> {
          String guid =
              GuidUtils.getNodeFileSystemGuid(
                  mpNode.getVendorId(), fs.getFileSystem(), fs.getMount());
          try {
            NodeFileSystem nodeFileSystem =
                (NodeFileSystem)
                    sessionUtils.getOrCreateObject(
                        customerId,
                        guid,
                        ObjectType.NODE_FILE_SYSTEM,
                        BaseCoreEntity.PropertyName._canonical.getName());
            // The model key is fetched or created with the same guid and type, so the entity and
            // its key stay paired.
            nodeFileSystem.setModelKey(
                sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.NODE_FILE_SYSTEM));
            nodeFileSystem.setManager(mpNode.getManager());
            nodeFileSystem.setName(fs.getFileSystem());
            nodeFileSystem.setType(fs.getType());
            nodeFileSystem.setTotal(fs.getTotal());
            nodeFileSystem.setMount(fs.getMount());
            nodeFileSystem.setFileSystem(fs.getFileSystem());
            ret.add(nodeFileSystem);
            // The node points at the file system by canonical reference, while ret carries the
            // entity itself for storage.
            mpNode.addFileSystem(Reference.createCanonicalRef(nodeFileSystem));
          } catch (Exception e) {
            this.logger.error(
                "Failed to create file system with guid: "
                    + guid
                    + " for MP node "
                    + mpNode.getModelKey(),
                e);
          }
        });
  }

  /**
   * Only the two status strings are copied here; the event decision in generateEventsForController
   * reads them back from the controller, so a null in the info keeps the prior status.
   */
  public void mapControllerNodeStatus(
      NSXTController nsxtController,
      NSXTClusterNodeInfo nsxtClusterNodeInfo,
      boolean generateEvents,
      List<SelfDescribingMessageDO> sdms) {

    if (nsxtClusterNodeInfo == null) {
      return;
    }
    Optional.ofNullable(nsxtClusterNodeInfo.getControlClusterStatus())
        .ifPresent(nsxtController::setControlClusterStatus);
    Optional.ofNullable(nsxtClusterNodeInfo.getMgmtConnectionStatus())
        .ifPresent(nsxtController::setMgmtConnectionStatus);

    // With generateEvents false the statuses are still updated but sdms is left unchanged.
    if (generateEvents) {
      sdms.addAll(generateEventsForController(nsxtController));
    } else {
      logger.info("Not generating events for controller as generateEvents is false");
    }
  }

  /**
   * Sets the version and address, and when an MP node id is present links the controller and that
   * MP node in both directions.
   */
  public void updateControllerNode(
      NSXTController nsxtController,
      NSXTClusterNodeInfo nsxtClusterNodeInfo,
      List<SelfDescribingMessageDO> sdms,
      int customerId) {

    if (nsxtClusterNodeInfo == null) {
      return;
    }
    Optional.ofNullable(nsxtClusterNodeInfo.getVersion()).ifPresent(nsxtController::setVersion);
    // An address that NullOrEmpty.isTrue accepts is stored as null, clearing any earlier value; a
    // null getter result leaves the field untouched.
    Optional.ofNullable(nsxtClusterNodeInfo.getIpAddress())
        .ifPresent(
            ipAddress ->
                nsxtController.setIpAddress(
                    NullOrEmpty.isTrue(ipAddress) ? null : IpAddress.create(ipAddress, 32)));
    // The MP node guid is built from the reported MP node id together with the controller's
    // manager guid, then resolved to a model key for this customer.
    if (nsxtClusterNodeInfo.hasMpNodeId()) {
      String mpNodeGuid =
          NSXTGuidCreator.createGuid(
              ObjectType.NSXT_MP_NODE,
              nsxtClusterNodeInfo.getMpNodeId(),
              nsxtController.getManager().getObjectGuid());
      ModelKey mpNodeMk =
          sessionUtils.getOrCreateModelKey(customerId, mpNodeGuid, ObjectType.NSXT_MP_NODE);
      ModelKey controllerMk =
          sessionUtils.getOrCreateModelKey(
              customerId, nsxtController.getObjectGuid(), ObjectType.NSXT_CONTROLLER);
      // The ADD update for the MP node's "controllerNode" field carries the controller key, while
      // setMpNode below gives the controller its side of the link.
      List<FieldUpdateData> values =
          Lists.newArrayList(
              GenericReferenceUtils.createFieldUpdateData(
                  FieldUpdateData.ActionTypeEnum.ADD,
                  "controllerNode",
                  Lists.newArrayList(controllerMk.getKey())));
      nsxtController.setMpNode(
          Reference.createRef(mpNodeMk, mpNodeGuid, BaseCoreEntity.PropertyName._canonical.name()));
      // The reference message is keyed by the MP node's model key, so the update lands on the MP
      // node rather than on the controller.
      sdms.add(
          GenericReferenceUtils.createGenericReferenceSDM(
              mpNodeMk.getKey(),
              values,
              3,
              customerId,
              nsxtClusterNodeInfo.getMpNodeId(),
              currentTime));
    }
  }

  /**
   * Always returns exactly two messages, one for control-cluster connectivity and one for
   * management-plane connectivity, each OPEN or CLOSE on its own.
   */
  private Collection<? extends SelfDescribingMessageDO> generateEventsForController(
      NSXTController nsxtController) {
    List<SelfDescribingMessageDO> eventSDMs = new ArrayList<>();
    // As with the manager node, only an exact "CONNECTED" closes; null or any other text opens.
    if (!"CONNECTED".equals(nsxtController.getControlClusterStatus())) {
      eventSDMs.add(
          createCustomEventSDM(
              ObjectType.NSXTControllerNodeToControlClusterConnectivityEvent,
              nsxtController.getModelKey(),
              Lists.newArrayList(nsxtController.getManager().getModelKey()),
              nsxtController.getManager().getModelKey(),
              OperationType.OPEN,
              currentTime));
      logger.info(
          "Opening NSXTControllerNodeToControlClusterConnectivityEvent event for nsxt controller "
              + "node {}",
          nsxtController.getModelKey().getKey());
    } else {
      eventSDMs.add(
          createCustomEventSDM(
              ObjectType.NSXTControllerNodeToControlClusterConnectivityEvent,
              nsxtController.getModelKey(),
              Lists.newArrayList(nsxtController.getManager().getModelKey()),
              nsxtController.getManager().getModelKey(),
              OperationType.CLOSE,
              currentTime));
      logger.info(
          "Closing any open NSXTControllerNodeToControlClusterConnectivityEvent event for nsxt "
              + "controller node {}",
          nsxtController.getModelKey().getKey());
    }
    // Checked independently of the control-cluster status, so a controller can have one event open
    // and the other closed.
    if (!"CONNECTED".equals(nsxtController.getMgmtConnectionStatus())) {
      eventSDMs.add(
          createCustomEventSDM(
              ObjectType.NSXTControllerNodeToMgmtPlaneConnectivityEvent,
              nsxtController.getModelKey(),
              Lists.newArrayList(nsxtController.getManager().getModelKey()),
              nsxtController.getManager().getModelKey(),
              OperationType.OPEN,
              currentTime));
      logger.info(
          "Opening NSXTControllerNodeToMgmtPlaneConnectivityEvent event for nsxt controller "
              + "node {}",
          nsxtController.getModelKey().getKey());
    } else {
      eventSDMs.add(
          createCustomEventSDM(
              ObjectType.NSXTControllerNodeToMgmtPlaneConnectivityEvent,
              nsxtController.getModelKey(),
              Lists.newArrayList(nsxtController.getManager().getModelKey()),
              nsxtController.getManager().getModelKey(),
              OperationType.CLOSE,
              currentTime));
      logger.info(
          "Closing any open NSXTControllerNodeToMgmtPlaneConnectivityEvent event for nsxt "
              + "controller node {}",
          nsxtController.getModelKey().getKey());
    }
    return eventSDMs;
  }

  /**
   * The reported version is checked with CommonUtils.versionGreaterOrEqual against "2.4" first.
   * Because of the short-circuit OR, the helper's session lookup by the manager's model key runs
   * only when that check fails or no version is reported, and managerRef is dereferenced only
   * then.
   */
  public boolean isNsxtFlashOnwards(
      NSXTClusterNodeInfo clusterNodeInfo, Reference managerRef, NSXTHelper nsxtHelper) {

    return (clusterNodeInfo.hasVersion()
            && CommonUtils.versionGreaterOrEqual("2.4", clusterNodeInfo.getVersion()))
        || nsxtHelper.isNSXTFlashOnwards(session, managerRef.getModelKey());
  }

  /**
   * Each status becomes an item named with the "nsx.service." prefix plus its status text; for
   * example "ssh" with "running" becomes "nsx.service.ssh" and also adds a CLOSE for the SSH event
   * to sdms. Events are emitted as a side effect while the set is built.
   */
  public Set<NSXTMPService> processServicesStatus(
      NSXTMPNode nsxtMpNode,
      NSXTMPServiceStatuses serviceStatusList,
      List<SelfDescribingMessageDO> sdms) {
    String prefix = "nsx.service.";
    Set<NSXTMPService> set = new HashSet<>();
    List<NSXTMPServiceStatus> statsList = serviceStatusList.getServicesStatusesList();
    for (NSXTMPServiceStatus status : statsList) {
      NSXTMPService item = new NSXTMPService();
      String serviceName = prefix.concat(status.getName());
      String serviceStatus = status.getStatus();
      item.setName(serviceName);
      item.setStatus(serviceStatus);
      generateServiceEvents(nsxtMpNode, serviceName, serviceStatus, sdms);
      set.add(item);
    }
    return set;
  }

  /**
   * Returns a fresh map on each call and does not assign the field itself; the constructor stores
   * the result.
   */
  public Map<String, ObjectType> setServiceEventsMap() {
    Map<String, ObjectType> serviceNameToEvent = new HashMap<>();
    serviceNameToEvent.put(
        "nsx.service.cluster_manager", ObjectType.NSXTMPNodeServiceClusterManagerStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.cm-inventory", ObjectType.NSXTMPNodeServiceCmInventoryStatusEvent);
    serviceNameToEvent.put("nsx.service.controller", ObjectType.NSXTMPNodeServiceControllerStatusEvent);
    serviceNameToEvent.put("nsx.service.datastore", ObjectType.NSXTMPNodeServiceDataStoreStatusEvent);
    serviceNameToEvent.put("nsx.service.http", ObjectType.NSXTMPNodeServiceHttpStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.install-upgrade", ObjectType.NSXTMPNodeServiceInstallUpgradeEvent);
    serviceNameToEvent.put("nsx.service.liagent", ObjectType.NSXTMPNodeServiceLiagentStatusEvent);
    serviceNameToEvent.put("nsx.service.manager", ObjectType.NSXTMPNodeServiceManagerStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.mgmt-plane-bus", ObjectType.NSXTMPNodeServiceMgmtPlaneBusStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.migration-coordinator",
        ObjectType.NSXTMPNodeServiceMigrationCoordinatorStatusEvent);
    serviceNameToEvent.put("nsx.service.node-mgmt", ObjectType.NSXTMPNodeServiceNodeMgmtStatusEvent);
    serviceNameToEvent.put("nsx.service.node-stats", ObjectType.NSXTMPNodeServiceNodeStatsStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.nsx-platform-client", ObjectType.NSXTMPNodeServiceNSXPlatformClientStatusEvent);
    serviceNameToEvent.put("nsx.service.ui-service", ObjectType.NSXTMPNodeServiceUIServiceStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.telemetry", ObjectType.NSXTMPNodeServiceTelemetryStatusEvent);
    serviceNameToEvent.put("nsx.service.syslog", ObjectType.NSXTMPNodeServiceSyslogStatusEvent);
    serviceNameToEvent.put("nsx.service.ssh", ObjectType.NSXTMPNodeServiceSSHStatusEvent);
    serviceNameToEvent.put("nsx.service.snmp", ObjectType.NSXTMPNodeServiceSNMPStatusEvent);
    serviceNameToEvent.put("nsx.service.search", ObjectType.NSXTMPNodeServiceSearchStatusEvent);
    serviceNameToEvent.put("nsx.service.policy", ObjectType.NSXTMPNodeServicePolicyStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.nsx-upgrade-agent", ObjectType.NSXTMPNodeServiceNSXUpgradeAgentStatusEvent);
    serviceNameToEvent.put("nsx.service.ntp", ObjectType.NSXTMPNodeServiceNTPStatusEvent);
    serviceNameToEvent.put(
        "nsx.service.nsx-message-bus", ObjectType.NSXTMPNodeServiceNSXMessageBusStatusEvent);

    return serviceNameToEvent;
  }

  /**
   * Only services present in the map produce a message. A status of "stopped" in any letter case,
   * such as "Stopped", opens the event; every other status, null included, closes it.
   */
  public void generateServiceEvents(
      NSXTMPNode nsxtMpNode,
      String serviceName,
      String serviceStatus,
      List<SelfDescribingMessageDO> sdms) {
    if (serviceNameToEvent.containsKey(serviceName)) {
      logger.info("generating the event for the serviceName {}", serviceName);
      if ("stopped".equalsIgnoreCase(serviceStatus)) {
        sdms.add(
            createCustomEventSDM(
                serviceNameToEvent.get(serviceName),
                nsxtMpNode.getModelKey(),
                Lists.newArrayList(nsxtMpNode.getManager().getModelKey()),
                nsxtMpNode.getManager().getModelKey(),
                OperationType.OPEN,
                currentTime));
      } else {
        sdms.add(
            createCustomEventSDM(
                serviceNameToEvent.get(serviceName),
                nsxtMpNode.getModelKey(),
                Lists.newArrayList(nsxtMpNode.getManager().getModelKey()),
                nsxtMpNode.getManager().getModelKey(),
                OperationType.CLOSE,
                currentTime));
      }
    } else {
      // Unmapped service names are only logged, and sdms is left unchanged for them.
      logger.info("Service Event Has not been added yet , {}", serviceName);
    }
  }
}
