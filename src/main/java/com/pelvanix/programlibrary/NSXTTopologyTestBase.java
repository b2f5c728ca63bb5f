/*
 * Seeds an in-memory config store with a synthetic NSX-T lab so topology queries through
 * NSXTTopologyService can be checked against known counts. A subclass calls setupLab first, which
 * builds the resource manager, search utilities, feature policies and a session that feeds stored
 * canonicals into the given change event queue. It then calls storeData, which creates vCenters,
 * VMs with vNICs and logical ports, Kubernetes clusters and pods, transport nodes, edge clusters,
 * groups, layer-2 networks, routers, MP nodes and the NSX-T manager. Entities are stored as
 * denormalized objects stamped ten days before now, while the events on them are stored as
 * canonicals stamped five minutes before now.
 */
package com.pelvanix.programlibrary;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.KubernetesDataSourceType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.VMWithNoIpAddressEvent;
import com.pelvanix.model.core.events.nsxt.NSXTNoTzAttachedOnTnEvent;
import com.pelvanix.model.core.events.nsxt.NSXTNoUplinkConnectivityEvent;
import com.pelvanix.model.core.events.nsxt.NSXTSwitchIpfixEnabledEvent;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.denormalized.FirewallConfigDataDO;
import com.pelvanix.model.denormalized.GroupDO;
import com.pelvanix.model.denormalized.KubernetesClusterDO;
import com.pelvanix.model.denormalized.KubernetesDataEntityDO;
import com.pelvanix.model.denormalized.KubernetesDataSourceDO;
import com.pelvanix.model.denormalized.KubernetesPodDO;
import com.pelvanix.model.denormalized.NSXTControllerDO;
import com.pelvanix.model.denormalized.NSXTEdgeClusterDO;
import com.pelvanix.model.denormalized.NSXTFabricNodeDO;
import com.pelvanix.model.denormalized.NSXTLayer2NetworkDO;
import com.pelvanix.model.denormalized.NSXTLogicalPortDO;
import com.pelvanix.model.denormalized.NSXTMPNodeDO;
import com.pelvanix.model.denormalized.NSXTManagerDO;
import com.pelvanix.model.denormalized.NSXTRouterDeviceDO;
import com.pelvanix.model.denormalized.NSXTTransportNodeDO;
import com.pelvanix.model.denormalized.NetworkInterfaceDO;
import com.pelvanix.model.denormalized.NumberedNetworkInterfaceDO;
import com.pelvanix.model.denormalized.PKSDataSourceDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SecurityGroupDO;
import com.pelvanix.model.denormalized.ServerDataDO;
import com.pelvanix.model.denormalized.VCManagerDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTController;
import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

/**
 * Abstract, so it only supplies shared fixtures; every creator reads configStore and now, so
 * setupLab must run before storeData or any create method.
 */
public abstract class NSXTTopologyTestBase {
  /**
   * Used both as the NSX-T manager's name and as the nsxManagerId on PKS and Kubernetes data
   * sources, so those data sources point at the manager by name rather than by model key.
   */
  private static final String NSXT_MANAGER_NAME = "nsxtManagerId";
  /**
   * Static and reassigned by each setupLab call, so all instances share whichever store was set up
   * last.
   */
  protected static ConfigStore configStore;
  protected static ESClient esClient;
  protected static List<SelfDescribingMessageDO> changeSdms;
  /**
   * Both store types are in-memory, so lab data lives only as long as the stores passed into
   * setupLab.
   */
  protected static final ConfigStoreFactory.StoreType storeType = ConfigStoreFactory.StoreType.MEMORY;
  protected static final MetricStoreFactory.StoreType mStoreType = MetricStoreFactory.StoreType.MEMORY;
  // Constants used for ModelKey generation
  protected static final int cid = 1;
  protected SearchUtils searchUtils;
  protected NSXTTopologyService nsxtTopologyService;
  protected MetricStore metricStore;
  protected ResourceManager resourceManager;
  /**
   * Captured once in setupLab; every stored timestamp is an offset from it, so denorm data is ten
   * days old (864000000 ms) and events are five minutes old (300_000 ms).
   */
  protected long now;
  private static final String NSXT_GUID = "nsxt";
  /**
   * Shared canonical manager whose key and name are set in setupLab to match the denormalized
   * manager written by createNsxtManager.
   */
  protected static final NSXTManager nsxtManager = new NSXTManager();
  /**
   * Model key of the single NSX-T manager; every NSX-T entity built here references it as its
   * manager.
   */
  protected static final ModelKey NSXT_MK = ModelKey.create("1:800:100");
  /**
   * VC1 and VC2 are linked to the NSX-T manager in both directions, and VC3 and VC4 are left
   * unlinked, as storeData and createNsxtManager set up.
   */
  static final ModelKey VC1_MK = ModelKey.create("1:8:100");
  static final ModelKey VC2_MK = ModelKey.create("1:8:101");
  static final ModelKey VC3_MK = ModelKey.create("1:8:102");
  static final ModelKey VC4_MK = ModelKey.create("1:8:103");
  /**
   * Sizing knobs are static and non-final, so a subclass can change them before storeData; the
   * problem counts divide the totals, so each total must be at least its problem count or the
   * divisor in the modulo checks becomes zero.
   */
  protected static int NUMBER_OF_COMPUTE_MANAGED_VMS_PER_VC = 10;
  protected static int NUMBER_OF_STANDALONE_VMS_PER_VC = 10;
  protected static int NUMBER_OF_VMS_WITH_PROBLEM_PER_VC = 10;
  protected static int NUMBER_OF_PODS_PER_CLUSTER = 10;
  protected static int NUMBER_OF_KUBERNETES_CLUSTER_PER_DS = 4;
  protected static int NUMBER_OF_NSGROUPS = 20;
  protected static int NUMBER_OF_L2_ON_NW = 100;
  protected static int NUMBER_OF_TIER0_ROUTERS = 100;
  protected static int NUMBER_OF_TIER1_ROUTERS = 100;
  protected static int NUMBER_OF_ROUTERS_WITH_PROBLEMS = 10;
  protected static int NUMBER_OF_NODES_IN_MP_CLUSTER = 5;
  protected static int NUMBER_OF_EVENTS_ON_MANAGER = 5;
  protected static int NUMBER_OF_HOST_TN = 2;
  protected static int NUMBER_OF_EDGE_CLUSTERS = 2;
  protected static int NUMBER_OF_EDGE_TN_PER_CLUSTER = 3;
  /**
   * Filled in setupLab and used there only to switch on the PKS, Kubernetes and OpenShift feature
   * flags for id 1.
   */
  private PolicyManager policyManager;

  /********************
   * @param changeEventQueue
   * change event queue passed to session so that canonicals can be stored and these events are added in the change event
   * queue. This is needed to test retrieval of events for vm when networking data is fetched for topology or perspective
   *
   */
  public void setupLab(ConfigStore configStore, ESClient esClient, MetricStore metricStore,
      ChangeEventQueue changeEventQueue) throws Exception {
    // These three assignments must come first because the ResourceManager below and every create
    // method read these fields.
    this.configStore = configStore;
    this.esClient = esClient;
    this.metricStore = metricStore;

    // create some resource model items
    resourceManager = new ResourceManager(configStore, metricStore, esClient);

    // SearchUtils is built from the resource manager's own data model, schema and stores so that
    // queries see the same data the creators write.
    searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
        resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(), false,
        true);

    // Fixed here so all objects in one lab share a single time base.
    now = Clock.instance().getCurrentTimeMillis();
    // Turns on the PKS, Kubernetes and OpenShift features so the pods and clusters created later
    // fall under enabled features.
    policyManager = PolicyManager.loadFromSystemProperties(ConfigStoreFactory.StoreType.MEMORY);
    policyManager.setSystemValue(1, IPolicyManager.NAMESPACE.FEATURES.value,
        IPolicyManager.PROPERTY.ENABLE_PKS.value, true);
    policyManager.setSystemValue(1, IPolicyManager.NAMESPACE.FEATURES.value,
        IPolicyManager.PROPERTY.ENABLE_K8S.value, true);
    policyManager.setSystemValue(1, IPolicyManager.NAMESPACE.FEATURES.value,
        IPolicyManager.PROPERTY.ENABLE_OPENSHIFT.value, true);
    // The session gets the same change event queue that storeData passes to the event creators, so
    // stored canonicals show up as change events when networking data is fetched for VMs.
    ISession session = SessionFactory.getInstance().getSession(configStore, resourceManager.getDataModel(), now,
        ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);
    // The service is bound to id 1, the same id used for every model key created here.
    nsxtTopologyService = new NSXTTopologyService(1, session, searchUtils);

    // Keeps the shared canonical manager in line with the key and name of the stored denormalized
    // manager.
    nsxtManager.setModelKey(NSXT_MK);
    nsxtManager.setName(NSXT_MANAGER_NAME);
  }


  /**
   * Only clears searchUtils; stores, session and static fields stay as they are.
   */
  public void tearDownSetup() throws Exception {
    searchUtils = null;
  }

  /**
   * Creates vmCount VMs under the given vCenter, each with one vNIC and one NSX-T logical port,
   * all three sharing the object id offset + i; offset keeps ids from colliding across calls, e.g.
   * the second vCenter gets offset 10 and so ids 10 to 19.
   */
  void createVMs(String vcMK, int vmCount, int offset, ChangeEventQueue changeEventQueue) throws Exception {
    for (int i = 0; i < vmCount; i++) {
      {
        VirtualMachineDataDO.Builder vmDO1 = VirtualMachineDataDO.newBuilder();
        // Name is "vm1" followed by the object id, so offset 10 and i 3 give "vm113".
        vmDO1.setName(String.format("vm1%s", offset + i));
        // Every VM, including those under the unlinked vCenters, points at the NSX-T manager
        // through nsxManager below.
        vmDO1.setModelKey(ModelKey.createKey(1, ObjectType.VM_VALUE, offset + i));
        vmDO1.setManager(ReferenceDO.newBuilder().setModelKey(vcMK).build());
        vmDO1.setServerdataParent(ServerDataDO.newBuilder().build());
        vmDO1.setNsxManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());

        // The logical port is built before the vNIC because the vNIC's lp reference copies the
        // port's model key.
        NSXTLogicalPortDO.Builder lpBuilder = NSXTLogicalPortDO.newBuilder()
            .setModelKey(ModelKey.createKey(1, ObjectType.NSXT_LOGICAL_PORT_VALUE, i + offset))
            .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());
        // The vNIC needs the full VirtualNic, NumberedNetworkInterface and NetworkInterface parent
        // chain filled in, even if empty, for its denormalized form.
        VnicDO.Builder vnicBuilder = VnicDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.VNIC_VALUE, i + offset))
            .setLp(ReferenceDO.newBuilder().setModelKey(lpBuilder.getModelKey()).build()).setVirtualNicParent(
                VirtualNicDO.newBuilder().setNumberednetworkinterfaceParent(NumberedNetworkInterfaceDO.newBuilder()
                    .setNetworkinterfaceParent(NetworkInterfaceDO.newBuilder().build()).build()).build());

        // The VM links to its vNIC by model key only; the vNIC links to the logical port the same
        // way, giving VM to vNIC to port.
        vmDO1.addVnics(ReferenceDO.newBuilder().setModelKey(vnicBuilder.getModelKey()).build());

        // The three objects are stored as denormalized data without the change event queue, so
        // only the events below reach that queue.
        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(vmDO1.getModelKey()), vmDO1.build(),
            PropertyName._denorm.name(), now - 864000000, false);
        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(lpBuilder.getModelKey()), lpBuilder.build(),
            PropertyName._denorm.name(), now - 864000000, false);
        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(vnicBuilder.getModelKey()), vnicBuilder.build(),
            PropertyName._denorm.name(), now - 864000000, false);

        // create an event for every (vmCount / NUMBER_OF_VMS_WITH_PROBLEM_PER_VC)th VM
        if (i % (vmCount / NUMBER_OF_VMS_WITH_PROBLEM_PER_VC) == 0) {
          // With vmCount 10 and 10 problem VMs the divisor is 1, so every VM gets an event; with
          // vmCount 20 the divisor is 2, so i = 0, 2, 4 and so on give 10 events. The event key
          // reuses the VM's object id.
          ModelKey eventKey2 = new ModelKey(1, ObjectType.VMWithNoIpAddressEvent.getNumber(), (i + offset));
          VMWithNoIpAddressEvent event2 = new VMWithNoIpAddressEvent();
          event2.setModelKey(eventKey2);
          event2.addAnchorEntity(Reference.createRef(ModelKey.create(vmDO1.getModelKey()), vmDO1.getName()));
          event2.addRelatedEntity(Reference.createRef(ModelKey.create(vmDO1.getModelKey()), vmDO1.getName()));
          // Stored as a canonical through the change event queue, unlike the VM itself, with a
          // timestamp newer than the VM's.
          ConfigStoreUtils.store(1, configStore, event2, PropertyName._canonical.name(), now - 300_000, false,
              changeEventQueue);
        }

      }
    }
  }

  /**
   * Stores one on-premises vCenter; when associatedManager is non-null it is copied into a fresh
   * reference holding only its name and model key.
   */
  void createVc(String vcName, String vcMK, String vcGuid, ReferenceDO associatedManager) throws Exception {
    VCManagerDO.Builder vcDO1 = VCManagerDO.newBuilder();
    vcDO1.setName(vcName);
    vcDO1.setModelKey(vcMK);
    vcDO1.setObjectGuid(vcGuid);
    vcDO1.setSddcType("ONPREM");
    // A null manager leaves the vCenter with no associated managers, which is how VC3 and VC4 stay
    // unlinked.
    if (associatedManager != null) {
      vcDO1.addAssociatedManagers(
          ReferenceDO.newBuilder().setName(associatedManager.getName()).setModelKey(associatedManager.getModelKey())
              .build());
    }
    ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(vcDO1.getModelKey()), vcDO1.build(),
        PropertyName._denorm.name(), now - 864000000, false);
  }

  /**
   * Creates a PKS data source with the given object id that names the NSX-T manager through
   * NSXT_MANAGER_NAME.
   */
  void createPKSDS(int objectId) throws Exception {
    PKSDataSourceDO.Builder pksDS01 = PKSDataSourceDO.newBuilder();
    pksDS01.setModelKey(ModelKey.createKey(1, 1550, objectId));
    pksDS01.setNsxManagerId(NSXT_MANAGER_NAME);
    ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(pksDS01.getModelKey()), pksDS01.build(),
        PropertyName._denorm.name(), now - 864000000, false);
  }

  /**
   * Same as createPKSDS but for a Kubernetes data source, with k8sDsType taken from
   * KubernetesDataSourceType values.
   */
  void createK8sDS(int objectId, String k8sDsType) throws Exception {
    KubernetesDataSourceDO.Builder k8sDs = KubernetesDataSourceDO.newBuilder();
    k8sDs.setModelKey(ModelKey.createKey(1, 1500, objectId));
    k8sDs.setNsxManagerId(NSXT_MANAGER_NAME);
    k8sDs.setDataSourceType(k8sDsType);
    ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(k8sDs.getModelKey()), k8sDs.build(),
        PropertyName._denorm.name(), now - 864000000, false);
  }

  /**
   * Builds the whole lab; it needs configStore and now from setupLab, and passes changeEventQueue
   * to every creator that stores events or canonicals.
   */
  protected void storeData(ChangeEventQueue changeEventQueue) throws Exception {
    createVc("vc1", VC1_MK.getKey(), "vc1",
        ReferenceDO.newBuilder().setName(NSXT_MANAGER_NAME).setModelKey(NSXT_MK.getKey()).build());
    createVc("vc2", VC2_MK.getKey(), "vc2",
        ReferenceDO.newBuilder().setName(NSXT_MANAGER_NAME).setModelKey(NSXT_MK.getKey()).build());
    // No associated manager here, so VMs under VC3 and VC4 count as standalone.
    createVc("vc3", VC3_MK.getKey(), "vc3", null);
    createVc("vc4", VC4_MK.getKey(), "vc4", null);

    // The offset advances by each batch size so the 40 VMs (at default sizes) get ids 0 to 39 with
    // no overlap between vCenters.
    int offset = 0;
    createVMs(VC1_MK.getKey(), NUMBER_OF_COMPUTE_MANAGED_VMS_PER_VC, offset, changeEventQueue);
    offset = offset + NUMBER_OF_COMPUTE_MANAGED_VMS_PER_VC;
    createVMs(VC2_MK.getKey(), NUMBER_OF_COMPUTE_MANAGED_VMS_PER_VC, offset, changeEventQueue);
    offset = offset + NUMBER_OF_COMPUTE_MANAGED_VMS_PER_VC;
    createVMs(VC3_MK.getKey(), NUMBER_OF_STANDALONE_VMS_PER_VC, offset, changeEventQueue);
    offset = offset + NUMBER_OF_STANDALONE_VMS_PER_VC;
    createVMs(VC4_MK.getKey(), NUMBER_OF_STANDALONE_VMS_PER_VC, offset, changeEventQueue);

    // Two PKS data sources and four Kubernetes ones, ids 100 to 101 and 100 to 103; the Kubernetes
    // ones are split evenly between OpenShift and native types.
    createPKSDS(100);
    createPKSDS(101);
    createK8sDS(100, KubernetesDataSourceType.OPENSHIFT.getValue());
    createK8sDS(101, KubernetesDataSourceType.OPENSHIFT.getValue());
    createK8sDS(102, KubernetesDataSourceType.NATIVE_KUBERNETES.getValue());
    createK8sDS(103, KubernetesDataSourceType.NATIVE_KUBERNETES.getValue());

    // Clusters and pods are not linked to these data sources by key; they reference the manager
    // only through nsxManager.
    createPods();

    // Transport nodes, edge clusters and their events.
    createTN(changeEventQueue);
    createNsGroups();
    createL2Networks();
    createRouters(changeEventQueue);
    createMpCluster(changeEventQueue);
    // One firewall config object, object id 100, tied to the NSX-T manager.
    FirewallConfigDataDO.Builder fw = FirewallConfigDataDO.newBuilder()
        .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
        .setModelKey(ModelKey.createKey(1, 804, 100L));
    ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(fw.getModelKey()), fw.build(),
        PropertyName._denorm.name(), now - 864000000, false);

    // The manager is written after its dependents; it lists only VC1 and VC2 as compute managers.
    createNsxtManager();

    // These events anchor on the manager itself, not on one of its children.
    createEventsOnManager(changeEventQueue);

  }

  /**
   * Writes the denormalized NSX-T manager, using the same key and name as the shared canonical
   * nsxtManager so canonical and denorm views agree.
   */
  void createNsxtManager() throws Exception {
    NSXTManagerDO.Builder nsxtDO = NSXTManagerDO.newBuilder();

    nsxtDO.setName(NSXT_MANAGER_NAME);
    nsxtDO.setModelKey(NSXT_MK.getKey());
    nsxtDO.setObjectGuid(NSXT_GUID);
    // Only the two vCenters created with this manager as associated manager are listed, matching
    // the links set in storeData.
    nsxtDO.addComputeManagers(ReferenceDO.newBuilder().setModelKey(VC1_MK.getKey()).build());
    nsxtDO.addComputeManagers(ReferenceDO.newBuilder().setModelKey(VC2_MK.getKey()).build());
    ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(nsxtDO.getModelKey()), nsxtDO.build(),
        PropertyName._denorm.name(), now - 864000000, false);
  }

  /**
   * Stores NUMBER_OF_EVENTS_ON_MANAGER IPFIX events with object ids 100 upward, each anchored on
   * NSXT_MK with NSXT_GUID as the reference name.
   */
  void createEventsOnManager(ChangeEventQueue changeEventQueue) throws Exception {
    for (int i = 0; i < NUMBER_OF_EVENTS_ON_MANAGER; i++) {
      // At the default size of 5 the ids run from 100 to 104.
      ModelKey eventKey2 = new ModelKey(1, ObjectType.NSXTSwitchIpfixEnabledEvent_VALUE, 100 + i);
      NSXTSwitchIpfixEnabledEvent event = new NSXTSwitchIpfixEnabledEvent();
      event.setModelKey(eventKey2);
      event.addAnchorEntity(Reference.createRef(NSXT_MK, NSXT_GUID));
      ConfigStoreUtils.store(1, configStore, event, PropertyName._canonical.name(), now - 300_000, false,
          changeEventQueue);
    }
  }

  /**
   * Creates each management-plane node twice, once as a denormalized object and once as a
   * canonical, together with its controller, using the same object id (100 + i) for both node and
   * controller.
   */
  void createMpCluster(ChangeEventQueue changeEventQueue) throws Exception {
    for (int i = 0; i < NUMBER_OF_NODES_IN_MP_CLUSTER; i++) {
      NSXTController nsxtController = new NSXTController();
      nsxtController.setName(String.format("controller-%s", i));
      ModelKey controllerNode = ModelKey.create(cid, ObjectType.NSXT_CONTROLLER_VALUE, 100 + i);
      nsxtController.setModelKey(controllerNode);
      nsxtController.setObjectGuid(String.format("controller-%s", i));
      NSXTMPNode nsxtmpNode = new NSXTMPNode();
      ModelKey mpModelKey = ModelKey.create(cid, ObjectType.NSXT_MP_NODE_VALUE, 100 + i);
      nsxtmpNode.setName(String.format("mp-%s", i));
      nsxtmpNode.setModelKey(mpModelKey);
      nsxtmpNode.setObjectGuid(String.format("mp-%s", i));
      // The canonical MP node points at its controller by canonical reference, so the controller
      // canonical has to carry its model key before this line.
      nsxtmpNode.setControllerNode(Reference.createCanonicalRef(nsxtController));

      NSXTMPNodeDO.Builder mpNodeDO = NSXTMPNodeDO.newBuilder().setModelKey(mpModelKey.getKey())
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());
      NSXTControllerDO.Builder controllerDO = NSXTControllerDO.newBuilder()
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
          .setModelKey(nsxtController.getModelKey().getKey());

      // Denorm copies carry only key and manager; names and GUIDs exist only on the canonicals.
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(mpNodeDO.getModelKey()), mpNodeDO.build(),
          PropertyName._denorm.name(), now - 864000000, false);
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(controllerDO.getModelKey()), controllerDO.build(),
          PropertyName._denorm.name(), now - 864000000, false);
      // Canonicals go through the change event queue, unlike the denorm writes above.
      ConfigStoreUtils.store(cid, configStore, nsxtmpNode, PropertyName._canonical.name(), now - 864000000, false,
          changeEventQueue);
      ConfigStoreUtils.store(cid, configStore, nsxtController, PropertyName._canonical.name(), now - 864000000, false,
          changeEventQueue);
    }

  }

  /**
   * Creates Tier-0 routers with object ids 100 to 199 and Tier-1 routers with ids 200 to 299 (at
   * default sizes), raising an uplink event on every tenth router of each tier.
   */
  private void createRouters(ChangeEventQueue changeEventQueue) throws Exception {
    for (int i = 0; i < NUMBER_OF_TIER0_ROUTERS; i++) {
      NSXTRouterDeviceDO.Builder router = NSXTRouterDeviceDO.newBuilder()
          .setModelKey(ModelKey.createKey(1, 825, 100 + i))
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build()).setTierRouterType("TIER0");

      // Divisor is 100 / 10 = 10, so i = 0, 10, ... 90 get events, with object ids 100, 110, ...
      // 190.
      if (i % (NUMBER_OF_TIER0_ROUTERS / NUMBER_OF_ROUTERS_WITH_PROBLEMS) == 0) {
        createRouterEvent(router, 100 + i, changeEventQueue);
      }

      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(router.getModelKey()), router.build(),
          PropertyName._denorm.name(), now - 864000000, false);
    }

    // i continues from NUMBER_OF_TIER0_ROUTERS instead of restarting, so Tier-1 ids follow Tier-0
    // ids without overlap.
    for (int i = NUMBER_OF_TIER0_ROUTERS; i < NUMBER_OF_TIER0_ROUTERS + NUMBER_OF_TIER1_ROUTERS; i++) {
      NSXTRouterDeviceDO.Builder router = NSXTRouterDeviceDO.newBuilder()
          .setModelKey(ModelKey.createKey(1, 825, 100 + i))
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build()).setTierRouterType("TIER1");

      // The modulo uses the absolute i (100 to 199), so with divisor 10 the evented routers are i
      // = 100, 110, ... 190, object ids 200 to 290; this lines up only because the Tier-0 count is
      // a multiple of the divisor.
      if (i % (NUMBER_OF_TIER1_ROUTERS / NUMBER_OF_ROUTERS_WITH_PROBLEMS) == 0) {
        createRouterEvent(router, 100 + i, changeEventQueue);
      }

      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(router.getModelKey()), router.build(),
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * Splits the layer-2 networks into user-created and system-created groups, nine tenths and one
   * tenth of NUMBER_OF_L2_ON_NW.
   */
  protected void createL2Networks() throws Exception {
    // With 100 networks this is 90 user-created ones with object ids 0 to 89.
    for (int i = 0; i < NUMBER_OF_L2_ON_NW - (NUMBER_OF_L2_ON_NW / 10); i++) {
      NSXTLayer2NetworkDO.Builder l2 =
          NSXTLayer2NetworkDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.NSXT_L2_NETWORK_VALUE, i)).setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build()).setCreator(NSXTEntityCreator.USER.getValue());
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(l2.getModelKey()), l2.build(),
          PropertyName._denorm.name(), now - 864000000, false);
    }
    // The other 10 are system-created with ids 100 to 109, so ids 90 to 99 are left unused.
    for (int i = 0; i < NUMBER_OF_L2_ON_NW/10; i++) {
      NSXTLayer2NetworkDO.Builder l2 =
          NSXTLayer2NetworkDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.NSXT_L2_NETWORK_VALUE, NUMBER_OF_L2_ON_NW +i)).setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build()).setCreator(NSXTEntityCreator.SYSTEM.getValue());
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(l2.getModelKey()), l2.build(),
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * Creates NUMBER_OF_NSGROUPS security groups with object ids 100 upward, each owned by the NSX-T
   * manager.
   */
  private void createNsGroups() throws Exception {
    for (int i = 0; i < NUMBER_OF_NSGROUPS; i++) {
      // The group parent's reference points at the group's own model key.
      SecurityGroupDO.Builder sg =
          SecurityGroupDO.newBuilder().setGroupParent(GroupDO.newBuilder().setParent(ReferenceDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.NSGROUP_VALUE, 100+i)).build()).build())
              .setModelKey(ModelKey.createKey(1, ObjectType.NSGROUP_VALUE, 100 + i))
              .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(sg.getModelKey()), sg.build(),
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * Host transport nodes take the first ids, and edge transport nodes start right after them.
   */
  private void createTN(ChangeEventQueue changeEventQueue) throws Exception {
    int transportNodeOffset = 0;
    createHostTN(transportNodeOffset, changeEventQueue);
    // With 2 host nodes the edge nodes start at offset 2, so their ids begin at 102.
    transportNodeOffset = transportNodeOffset + NUMBER_OF_HOST_TN;
    createEdgeTN(transportNodeOffset, changeEventQueue);
  }


  /**
   * For each edge cluster, creates NUMBER_OF_EDGE_TN_PER_CLUSTER fabric-node and transport-node
   * pairs sharing one id, id = 100 + j + offset + i * perCluster; with offset 2 and 3 per cluster,
   * cluster 0 gets 102 to 104 and cluster 1 gets 105 to 107.
   */
  private void createEdgeTN(int transportNodeOffset, ChangeEventQueue changeEventQueue) throws Exception {
    for (int i = 0; i < NUMBER_OF_EDGE_CLUSTERS; i++) {
      NSXTEdgeClusterDO.Builder edgeCluster = NSXTEdgeClusterDO.newBuilder()
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
          .setModelKey(ModelKey.createKey(1, 828, 100 + i));
      for (int j = 0; j < NUMBER_OF_EDGE_TN_PER_CLUSTER; j++) {
        // Edge fabric nodes are VM-deployed edge nodes, unlike the ESXi host nodes in
        // createHostTN.
        NSXTFabricNodeDO.Builder fn = NSXTFabricNodeDO.newBuilder().setNodeType("EdgeNode")
            .setDeploymentType("VIRTUAL_MACHINE").setModelKey(ModelKey
                .createKey(1, 809, 100 + j + transportNodeOffset + (i * NUMBER_OF_EDGE_TN_PER_CLUSTER)))
            .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());


        // The transport node refers to its fabric node by model key, so the fabric node builder
        // must already hold its key.
        NSXTTransportNodeDO.Builder tn = NSXTTransportNodeDO.newBuilder()
            .setFabricNode(ReferenceDO.newBuilder().setModelKey(fn.getModelKey()).build()).setModelKey(ModelKey
                .createKey(1, 843, 100 + j + transportNodeOffset + (i * NUMBER_OF_EDGE_TN_PER_CLUSTER)))
            .setDeploymentType("VIRTUAL_MACHINE")
            .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());

        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(fn.getModelKey()), fn.build(),
            PropertyName._denorm.name(), now - 864000000, false);
        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(tn.getModelKey()), tn.build(),
            PropertyName._denorm.name(), now - 864000000, false);


        // The cluster's model key is passed so the event also names the edge cluster as a related
        // entity.
        createTnEvent(tn, 100 + j + transportNodeOffset + (i * NUMBER_OF_EDGE_TN_PER_CLUSTER),
            edgeCluster.getModelKey(), changeEventQueue);

        // Members build up in the loop, and the cluster is stored only after it, so the stored
        // cluster lists all of its transport nodes.
        edgeCluster.addMembers(ReferenceDO.newBuilder().setModelKey(tn.getModelKey()).build());
      }
      // Edge cluster ids are 100 + i, separate from transport-node ids.
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(edgeCluster.getModelKey()), edgeCluster.build(),
          PropertyName._denorm.name(), now - 864000000, false);

    }

  }

  /**
   * Creates NUMBER_OF_HOST_TN ESXi host fabric nodes and transport nodes, with ids 100 + i +
   * offset shared by node, transport node and event.
   */
  private void createHostTN(int transportNodeOffset, ChangeEventQueue changeEventQueue) throws Exception {
    for(int i=0; i< NUMBER_OF_HOST_TN;i++) {
      NSXTFabricNodeDO.Builder fn = NSXTFabricNodeDO.newBuilder().setOsType("ESXI").setNodeType("HostNode")
          .setModelKey(ModelKey.createKey(1, ObjectType.NSXT_FABRIC_NODE_VALUE, 100 + i + transportNodeOffset))
          .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());


      NSXTTransportNodeDO.Builder tn =
          NSXTTransportNodeDO.newBuilder().setFabricNode(ReferenceDO.newBuilder().setModelKey(fn.getModelKey()).build())
              .setModelKey(ModelKey.createKey(1, ObjectType.NSXT_TRANSPORT_NODE_VALUE, 100 + i + transportNodeOffset))
              .setManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build());


      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(fn.getModelKey()), fn.build(), PropertyName._denorm.name(), now - 864000000, false);
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(tn.getModelKey()), tn.build(), PropertyName._denorm.name(), now - 864000000, false);


      // Host nodes pass null for the edge key, so their events do not name an edge cluster.
      createTnEvent(tn, 100+i + transportNodeOffset, null, changeEventQueue);
    }
  }

  /**
   * Stores an uplink-connectivity event anchored on and related to the router; it reads only the
   * builder's model key, so it can run before the router is stored.
   */
  private void createRouterEvent(NSXTRouterDeviceDO.Builder router, int objectId, ChangeEventQueue changeEventQueue) throws Exception{
    ModelKey eventKey2 = new ModelKey(1, ObjectType.NSXTNoUplinkConnectivityEvent_VALUE, objectId);
    NSXTNoUplinkConnectivityEvent event2 = new NSXTNoUplinkConnectivityEvent();
    event2.setModelKey(eventKey2);
    // The router appears as both anchor and related entity, so either lookup path finds the event.
    event2.addAnchorEntity(Reference.createRef(ModelKey.create(router.getModelKey()), router.getName()));
    event2.addRelatedEntity(Reference.createRef(ModelKey.create(router.getModelKey()), router.getName()));
    ConfigStoreUtils.store(1, configStore, event2, PropertyName._canonical.name(), now-300_000, false, changeEventQueue);

  }

  /**
   * Stores a no-transport-zone event on a transport node, using objectId as the event's object id.
   */
  private void createTnEvent(NSXTTransportNodeDO.Builder tn, int objectId, String edgeNodeMK, ChangeEventQueue changeEventQueue) throws Exception{
    ModelKey eventKey2 = new ModelKey(1, ObjectType.NSXTNoTzAttachedOnTnEvent_VALUE, objectId);
    NSXTNoTzAttachedOnTnEvent event2 = new NSXTNoTzAttachedOnTnEvent();
    event2.setModelKey(eventKey2);
    event2.addAnchorEntity(Reference.createRef(ModelKey.create(tn.getModelKey()), tn.getName()));
    // Edge transport nodes pass their cluster key here and host nodes pass null.
    if (NullOrEmpty.isFalse(edgeNodeMK)) {
      event2.addRelatedEntity(Reference.createRef(ModelKey.create(edgeNodeMK), "edge"));
    }
    // The transport node is added after the optional edge cluster, so for edge nodes the cluster
    // is the first related entity.
    event2.addRelatedEntity(Reference.createRef(ModelKey.create(tn.getModelKey()), tn.getName()));
    ConfigStoreUtils.store(1, configStore, event2, PropertyName._canonical.name(), now-300_000, false, changeEventQueue);
  }

  /**
   * Creates three batches of Kubernetes clusters, native, TKGI and OpenShift, advancing the offset
   * by NUMBER_OF_KUBERNETES_CLUSTER_PER_DS so cluster ids run 100 to 103, 104 to 107 and 108 to
   * 111.
   */
  private void createPods() throws Exception {
    int k8sClusterObjIdOffset=0;
    createK8sPods(k8sClusterObjIdOffset);
    // The same offset also spaces pod ids, since createGenericPods multiplies the cluster index by
    // the pod count.
    k8sClusterObjIdOffset = k8sClusterObjIdOffset+NUMBER_OF_KUBERNETES_CLUSTER_PER_DS;
    createPksPods(k8sClusterObjIdOffset);
    k8sClusterObjIdOffset = k8sClusterObjIdOffset+NUMBER_OF_KUBERNETES_CLUSTER_PER_DS;
    createOpenshiftPods(k8sClusterObjIdOffset);
  }

  /**
   * Like createK8sPods but marks each cluster as running OpenShift.
   */
  private void createOpenshiftPods(int k8sClusterObjIdOffset) throws Exception {
    for(int i=0; i < NUMBER_OF_KUBERNETES_CLUSTER_PER_DS; i++ ) {

      KubernetesClusterDO k8scluster = KubernetesClusterDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.KUBERNETES_CLUSTER_VALUE,100+i+k8sClusterObjIdOffset))
          .setNsxManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
      .setRunningAs(ModelConstants.KubernetesConstants.RunningAs.OPENSHIFT.toString()).build();
      // Pods are stored before their cluster, and only reference it by model key.
      createGenericPods(i+k8sClusterObjIdOffset,k8scluster);
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(k8scluster.getModelKey()), k8scluster,
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * Like createK8sPods but marks each cluster as running TKGI.
   */
  private void createPksPods(int k8sClusterObjIdOffset) throws Exception{
    for(int i=0; i < NUMBER_OF_KUBERNETES_CLUSTER_PER_DS; i++ ) {

      KubernetesClusterDO k8scluster = KubernetesClusterDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.KUBERNETES_CLUSTER_VALUE,100+i+k8sClusterObjIdOffset))
          .setNsxManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
          .setRunningAs(ModelConstants.KubernetesConstants.RunningAs.TKGI.toString()).build();
      createGenericPods(i+k8sClusterObjIdOffset,k8scluster);
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(k8scluster.getModelKey()), k8scluster,
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * Creates NUMBER_OF_KUBERNETES_CLUSTER_PER_DS native clusters tied to the NSX-T manager, each
   * with its pods.
   */
  private void createK8sPods(int k8sClusterObjIdOffset) throws Exception{
    for(int i=0; i < NUMBER_OF_KUBERNETES_CLUSTER_PER_DS; i++ ) {
      KubernetesClusterDO k8scluster = KubernetesClusterDO.newBuilder().setModelKey(ModelKey.createKey(1, ObjectType.KUBERNETES_CLUSTER_VALUE,100+i+k8sClusterObjIdOffset))
          .setNsxManager(ReferenceDO.newBuilder().setModelKey(NSXT_MK.getKey()).build())
          .setRunningAs(ModelConstants.KubernetesConstants.RunningAs.NATIVE.toString()).build();
      createGenericPods(i+k8sClusterObjIdOffset, k8scluster);
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(k8scluster.getModelKey()), k8scluster,
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }

  /**
   * offset is the cluster's overall index, not an id; pod ids are 100 + offset *
   * NUMBER_OF_PODS_PER_CLUSTER + j, so index 0 gets 100 to 109 and index 11 gets 210 to 219, with
   * no overlaps because the stride equals the pod count.
   */
  private void createGenericPods(int offset, KubernetesClusterDO k8scluster) throws Exception{
    for(int j=0; j<NUMBER_OF_PODS_PER_CLUSTER; j++) {
      // Every pod, whatever its cluster, points at the same namespace key with object id 100.
      KubernetesPodDO pod = KubernetesPodDO.newBuilder().setModelKey(ModelKey.createKey(1,ObjectType.KUBERNETES_POD_VALUE,100+(offset*NUMBER_OF_PODS_PER_CLUSTER)+j))
          .setObjectMeta(KubernetesDataEntityDO.newBuilder().setK8Scluster(ReferenceDO.newBuilder().setModelKey(k8scluster.getModelKey()).build()).build())
          .setNamespace(ReferenceDO.newBuilder().setModelKey(ModelKey.createKey(1,ObjectType.KUBERNETES_NAMESPACE_VALUE,100L)).build()).build();
      ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(pod.getModelKey()), pod,
          PropertyName._denorm.name(), now - 864000000, false);
    }
  }


}
