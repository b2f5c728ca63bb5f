/*
 * For each customer, maps every native, VLAN and VXLAN L2 network key to an initially empty set of
 * router interface references, then loads all router interfaces asynchronously and hands each one
 * to one of four update functions chosen by interface kind. Each function works out the
 * interface's L2 network, sets the interface's network link, adds its reference to the shared map
 * and stores the interface. Only after that pass finishes does the program read the map and build
 * one update message per L2 network that still loads, listing the interfaces gathered for it.
 * postExecute later adds a separate message for each router-interface change event it finds.
 */
package com.pelvanix.programs.layer2;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.ILayer2Network.BackingNetworkType;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.RouterInterfaceUpdateProto;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.store.vmware.nsx.utils.EdgeRouterSubInterfaceUtil;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.topology.EdgeRouterFunctions;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import static com.google.common.base.Throwables.propagate;
import static com.pelvanix.common.utils.CollectionUtils.addAll;
import static com.pelvanix.common.utils.CollectionUtils.safeSize;
import static com.pelvanix.common.utils.CommonUtils.removeNulls;

/**
 * Populates the backlinks from Non Custom L2 networks to the router interfaces.
 */
public class RouterInterfaceL2UpdateProgram extends BaseSDMProcessor {
  /**
   * Replaced with a service bound to the current customer's session on every loop iteration; only
   * the distributed-router function reads it.
   */
  private IEntityAssociationService iIdEntityAssociateService;

  public RouterInterfaceL2UpdateProgram() {
  }

  /**
   * Returns false when the base start fails and true otherwise, so the result always matches the
   * parent's.
   */
  @Override
  protected boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    return true;
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
    logger.info("Start timed program to associate router interfaces of physical routers to L2 networks..");
    // Read once per run, so every customer's session is opened at the same version time.
    long time = Clock.instance().getCurrentTimeMillis();
    ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    // Customers are handled one after another; the blocking get waits for the full customer list.
    for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
      Stopwatch sw = Stopwatch.createStarted();
      // A fresh session per customer; the graph, helpers and update functions built below all
      // share it.
      ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
          configStore, dataModel, time, changeEventQueue);
      SessionUtils sessionUtils = new SessionUtils(session);
      iIdEntityAssociateService = new EntityAssociationService(session);
      ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
      EdgeRouterFunctions helperFunction = new EdgeRouterFunctions(new EntityUtils(), modelGraph);
      EdgeRouterSubInterfaceUtil edgeRouterSubInterfaceUtil = new EdgeRouterSubInterfaceUtil(customerId, session, sessionUtils);
      // Built before any interface is handled; the update functions only record interfaces under
      // keys already in this map, so links to other network types are never recorded.
      final Map<ModelKey, Set<Reference>> l2ToRIRefs = getL2ToRIRefsMap(session, customerId, PropertyName._canonical.name());
      logger.info("# of Non custom networks {}" , l2ToRIRefs.size());
      // The Guava future is turned into an Akka future so the per-interface work can be chained
      // with map on the program's executor.
      Future<Iterable<ModelKey>> riFutures = FutureUtils.guavaFutureToAkkaFuture(
          getModelKeysFuture(session, sessionUtils, customerId, ObjectType.ROUTER_INTERFACE, PropertyName._canonical.name()));
      // A single mapper walks all interfaces in sequence, so the shared HashMap is only changed
      // from one thread at a time within this customer.
      Future<Void> f = riFutures.map(new Mapper<Iterable<ModelKey>, Void>() {
        public Void apply(Iterable<ModelKey> ris) {
          EdgeRouterInterfaceUpdateFunction edgeF = new EdgeRouterInterfaceUpdateFunction(
              session, edgeRouterSubInterfaceUtil, customerId, helperFunction, l2ToRIRefs);
          LDRRouterInterfaceUpdateFunction ldrF = new LDRRouterInterfaceUpdateFunction(
              session, customerId, modelGraph, l2ToRIRefs, iIdEntityAssociateService);
          CiscoRouterInterfaceUpdateFunction ciscoF = new CiscoRouterInterfaceUpdateFunction(
              session, customerId, l2ToRIRefs);
          GenericInterfaceUpdateFunction genericInterfaceUpdateFunction = new GenericInterfaceUpdateFunction(
              session, customerId, l2ToRIRefs);
          // Interfaces are dispatched in a fixed order: physical first, then edge, then
          // distributed, and anything else goes to the generic function. An interface matching
          // several checks is handled only by the first.
          for (ModelKey riMK : ris) {
            try {
              RouterInterface routerInterface = session.<RouterInterface>get(riMK, PropertyName._canonical.name()).get();
              // A key whose entity no longer loads is skipped.
              if (null == routerInterface)  continue;
              if (RouterInterfaceHelper.isPhysicalRouterInterface(routerInterface))
                ciscoF.updateRI(routerInterface);
              else if (RouterInterfaceHelper.isEdgeRouterInterface(routerInterface))
                edgeF.updateRI(routerInterface);
              else if (RouterInterfaceHelper.isDistributedRouterInterface(routerInterface))
                ldrF.updateRI(routerInterface);
              else
                genericInterfaceUpdateFunction.updateRI(routerInterface);
              routerInterface = null;
            } catch (Exception e) {
              logger.error("Exception fetching ri {}", riMK.getKey(), e);
              propagate(e);
            }
          }
          return null;
        }
      }, ec);
      // Taken before the wait and used as the timestamp for every network message built for this
      // customer.
      long ts = Clock.instance().getCurrentTimeMillis();
      try {
        // Waits with no timeout; the map must be complete before the loop below reads it.
        Await.result(f, Duration.<Void>Inf());
      } catch (Exception ex) {
        logger.error("Exception occurred in RouterInterfaceL2UpdateProgram", ex);
        // Rethrowing ends scheduledExecute, so messages gathered for earlier customers are not
        // returned.
        propagate(ex);
      }
      logger.info("Done updating router interfaces. Now updating l2 networks");
      // Every network in the map gets a message, including those with no interfaces; for example,
      // a VLAN network that no interface resolved to is sent with an empty id list.
      for (Map.Entry<ModelKey, Set<Reference>> entry : l2ToRIRefs.entrySet()) {
        ModelKey l2N = entry.getKey();
        Set<Reference> riRefs = entry.getValue();
        // The network is reloaded only to confirm it still exists; a missing one gets no message.
        Layer2Network layer2Network = session.<Layer2Network>get(l2N, PropertyName._canonical.name()).get();
        if (null == layer2Network) {
          logger.info("Skip as did not get l2 corresponding to {} ", l2N.getKey());
          continue;
        }
        Set<ModelKey> riModelKeys = new HashSet<>();
        for (Reference riRef : riRefs) riModelKeys.add(riRef.getModelKey());
        // Duplicate references in the set collapse to one model key here.
        sdms.add(getL2NetworkUpdateSDMForRIUpdate(l2N, riModelKeys, this.getClass().getSimpleName(), ts));
      }
      // The message count logged is the running total for all customers so far, since sdms is
      // shared across the loop.
      logger.info("Time taken for RouterInterfaceL2UpdateProgram for customerId {} is {} ms, generated {} sdms",
          customerId, sw.stop().elapsed(TimeUnit.MILLISECONDS), sdms.size());
    }
    return Optional.of(ImmutableList.copyOf(sdms));
  }

  /**
   * Wraps the network key and its interface keys in a RouterInterfaceUpdateProto payload. The
   * message type comes from the layer-2 update type for ROUTER_INTERFACE, and the hash key is the
   * network's key string.
   */
  private SelfDescribingMessageDO getL2NetworkUpdateSDMForRIUpdate(ModelKey l2Network, Set<ModelKey> ris, String sourceId,
                                                                    long ts) {
    RouterInterfaceUpdateProto.Builder b = RouterInterfaceUpdateProto.newBuilder();

    b.setL2NetworkModelKey(l2Network.toMkProto());
    ModelKeys.Builder modelKeysBuilder = ModelKeys.newBuilder();
    modelKeysBuilder.setCustomerId(l2Network.getCustomerId());
    int i =0;
    // Object ids and object types are added in pairs, so entry k of each list describes the same
    // key; for example, two interfaces give two ids and two types in the same order.
    for (ModelKey mk : ris) {
      modelKeysBuilder.addObjectId(mk.getObjectId());
      modelKeysBuilder.addObjectType(ObjectType.valueOf(mk.getObjectType()));
    }
    b.setNniModelKeys(modelKeysBuilder.build());

    return SelfDescribingMessageDO.newBuilder()
        .setType(Layer2MessageType.getUpdateMsgType(ObjectType.ROUTER_INTERFACE.getNumber()))
        .setSourceId(sourceId)
        .setCustomerId(l2Network.getCustomerId())
        .setHashKey(l2Network.getKey())
        .setTimestamp(ts)
        .addPayloads(b.build().toByteString())
        .build();
  }

  /**
   * Resolves edge-router interfaces through the vnics on their edge VMs, and may also set the
   * switch port base the interface connects through.
   */
  static class EdgeRouterInterfaceUpdateFunction extends BaseRouterLayer2ComputationFunction {
    private final EdgeRouterFunctions helperF;
    private EdgeRouterSubInterfaceUtil edgeRouterSubInterfaceUtil;

    private EdgeRouterInterfaceUpdateFunction(ISession session,
                                              EdgeRouterSubInterfaceUtil edgeRouterSubInterfaceUtil, int customerId,
                                              EdgeRouterFunctions helperFunction,
                                              Map<ModelKey, Set<Reference>> l2ToRIRefs) {
      super(session, customerId, l2ToRIRefs);
      this.helperF = helperFunction;
      this.edgeRouterSubInterfaceUtil = edgeRouterSubInterfaceUtil;
    }

    @Override
    protected void updateRI(RouterInterface routerInterface) {
      // Interfaces with no IPv4 address are left untouched and are not stored.
      if (routerInterface == null || routerInterface.getIPv4Addresses().isEmpty()) return;
      // Called outside the try block, so a failure here escapes to the caller's loop and stops the
      // whole pass.
      Iterable<Vnic> associatedVnics = helperF.getRelatedVnicsOnEdgeVMs(routerInterface);
      Set<Reference> l2networks = new HashSet<>();
      // Sources are tried in order, and each runs only while nothing has been found yet: the
      // sub-interface's own network, then the vnics' networks, then a VLAN parsed from the
      // interface name.
      if (routerInterface.isSubInterface() && routerInterface.getLayer2Network() != null) {
        //a sub-interface already carries its l2 network
        l2networks.add(routerInterface.getLayer2Network());
      }
      if (l2networks.isEmpty()) {
        for (Vnic vnic : associatedVnics) {
          if (vnic.getLayer2Network() != null)
            l2networks.add(vnic.getLayer2Network());
        }
      }
      if (l2networks.isEmpty()) {
        logger.info("Trying fetchVlanFromRIName for {}", routerInterface.getInterfaceName());
        // The helper is given the set to fill in.
        helperF.fetchVlanFromRIName(routerInterface, l2networks, session);
      }

      if (l2networks.isEmpty()) {
        logger.info("RouterInterface {} is not associated with any l2 network", routerInterface.getObjectGuid());
        return;
      }
      // An ambiguous result changes nothing; for example, two vnics on different networks give a
      // set of size 2, and the method returns without storing.
      if (l2networks.size() > 1) {
        logger.error("Vnics for RouterInterface {} are associated with multiple l2 networks", routerInterface.getObjectGuid());
        return;
      }
      try {
        Reference l2n = l2networks.iterator().next();
        logger.info("Setting l2n {} for router interface {}", l2n.getModelKey(), routerInterface.getModelKey());
        // Sets the link and records the back-reference only when this network is a key in the map.
        updateRouterInterfaces(Sets.newHashSet(routerInterface), l2n.getModelKey(), l2ToRIRefs);

        // The switch port base is set only when there are vnics, and only the first vnic is used.
        if (NullOrEmpty.isFalse(associatedVnics)) {
          if (routerInterface.isSubInterface()) {
            //find out which switch port base the sub-interface's vlan connects to
            Reference switchPortBase = getSwitchPortBase(routerInterface, associatedVnics.iterator().next());
            if (switchPortBase != null) {
              routerInterface.setSwitchPortBase(switchPortBase);
            }
          } else {
            //for non-sub interface, switch port base is vnic's
            routerInterface.setSwitchPortBase(associatedVnics.iterator().next().getSwitchPortGroup());
          }
        }
        // Stored even when the map lacked the network and the link was left unchanged.
        session.store(customerId, PropertyName._canonical.name(), routerInterface,
            DebugContext.create(this.getClass().getCanonicalName()));
      } catch (Exception ex) {
        logger.error("Exception occurred updating l2 for router interface " +
            routerInterface.getModelKey(), ex);
      }
    }

    /**
     * Returns null unless the host, its device switch, the vnic's portgroup and the interface's
     * network all load and exactly one switch-port-group reference is found. The trunk VLAN case
     * is handed to the sub-interface utility instead of being searched.
     */
    private Reference getSwitchPortBase(@Nonnull RouterInterface ri, @Nonnull Vnic vnic) throws Exception {
      HostData host = helperF.getEdgeHost(ri.getModelKey());
      if (host == null || host.getDeviceSwitch() == null) {
        return null;
      }
      Reference dvpgRef = vnic.getDistributedVirtualPortgroup();
      DistributedVirtualPortgroupData dvpg = null;
      if (dvpgRef != null) {
        dvpg = session.<DistributedVirtualPortgroupData>get(dvpgRef.getModelKey(), PropertyName._canonical.name()).get();
      }
      if (dvpg == null) {
        return null;
      }
      Layer2Network layer2Network = session.<Layer2Network>get(ri.getLayer2Network().getModelKey(), PropertyName._canonical.name()).get();
      if (layer2Network == null) {
        return null;
      }
      String subInterfaceDvpgName = ri.getEdgeSubInterfaceConnectedDvpg();
      // A trunk portgroup with no named sub-interface portgroup and a VLAN network goes to the
      // utility, which returns a reference for this VLAN. Its name says it may create the switch
      // port and L2 switch.
      if (subInterfaceDvpgName == null && dvpg.isTrunkVlan() && layer2Network.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber()) {
        //trunk dvpg with a vlan l2 network: get or create the switch port and device l2 switch for the vlan
        return edgeRouterSubInterfaceUtil.getOrCreateSwitchPortAndDl2SwitchForVlan(dvpg, layer2Network, ri, host, vnic);
      }

      VmwareHostDeviceSwitch deviceSwitch = session.<VmwareHostDeviceSwitch>get(host.getDeviceSwitch().getModelKey(), PropertyName._canonical.name()).get();
      if (deviceSwitch == null) {
        return null;
      }
      // Keys of every device L2 switch on the edge host's device switch; with none, there is
      // nothing to match.
      Set<ModelKey> dl2Switches = deviceSwitch.getDeviceL2Switches().stream().map(reference -> reference.getModelKey()).collect(Collectors.toSet());
      if (safeSize(dl2Switches) == 0) {
        return null;
      }
      Set<Reference> spbRefs = new HashSet<>();
      for (ModelKey dl2SwitchMk : dl2Switches) {
        VmwareHostDeviceL2Switch dl2Switch = session.<VmwareHostDeviceL2Switch>get(dl2SwitchMk, PropertyName._canonical.name()).get();
        if (dl2Switch == null) {
          continue;
        }
        // Switches with no distributed switch, no networks or no port bases cannot match and are
        // skipped.
        if (dl2Switch.getDistributedVirtualSwitch() == null || safeSize(dl2Switch.getLayer2Networks()) == 0 || safeSize(dl2Switch.getSwitchPortBases()) == 0) {
          continue;
        }
        // The switch must sit on the same distributed switch as the vnic's portgroup; keys are
        // compared ignoring case.
        if (!dl2Switch.getDistributedVirtualSwitch().getModelKey().getKey().equalsIgnoreCase(dvpg.getDistributedVirtualSwitch().getModelKey().getKey())) {
          continue;
        }
        // When the interface names its connected portgroup, a switch with a portgroup must have a
        // portgroup of that name, compared ignoring case. Switches without a portgroup are not
        // filtered by this check.
        if (subInterfaceDvpgName != null && dl2Switch.getDistributedVirtualPortgroup() != null) {
          DistributedVirtualPortgroupData subInterfaceDvpg = null;
          subInterfaceDvpg = session.<DistributedVirtualPortgroupData>get(dl2Switch.getDistributedVirtualPortgroup().getModelKey(), PropertyName._canonical.name()).get();
          if (subInterfaceDvpg == null || !subInterfaceDvpgName.equalsIgnoreCase(subInterfaceDvpg.getName())) {
            continue;
          }
        }
        // The switch must carry the interface's network, compared by key string.
        Set<String> l2networks = dl2Switch.getLayer2Networks().stream().map(ref -> ref.getModelKey().getKey()).collect(Collectors.toSet());
        if (!l2networks.contains(ri.getLayer2Network().getModelKey().getKey())) {
          continue;
        }
        // Only port bases of type SWITCH_PORT_GROUP count.
        Set<Reference> portBases = dl2Switch.getSwitchPortBases().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.SWITCH_PORT_GROUP.getNumber()).collect(Collectors.toSet());
        if (safeSize(portBases) == 0) {
          continue;
        }
        spbRefs.addAll(portBases);
      }
      // Results from all matching switches are pooled; for example, two switches each giving a
      // different port group make a size of 2, so null is returned and an error is logged.
      if (spbRefs.size() == 1) {
        return spbRefs.stream().findFirst().get();
      }
      logger.error("Number of SwitchPortBase found for ri  {} of sub-interface is {}", ri.getName(), spbRefs.size());
      return null;
    }
  }

  /**
   * Resolves distributed-router interfaces through the vCenter manager linked to the interface's
   * NSX manager, using the model graph lookup in Layer2Utils.
   */
  static class LDRRouterInterfaceUpdateFunction extends BaseRouterLayer2ComputationFunction {
    private final ModelGraph modelGraph;
    private final IEntityAssociationService iIdEntityAssociateService;

    private LDRRouterInterfaceUpdateFunction(ISession session, int customerId,
                                             ModelGraph modelGraph, Map<ModelKey, Set<Reference>> l2ToRIRefs,
                                             IEntityAssociationService iIdEntityAssociateService) {
      super(session, customerId, l2ToRIRefs);
      this.modelGraph = modelGraph;
      this.iIdEntityAssociateService = iIdEntityAssociateService;
    }

    @Override
    protected void updateRI(RouterInterface routerInterface) {
      try {
        // Interfaces with no IPv4 address are skipped and not stored.
        if (routerInterface == null || routerInterface.getIPv4Addresses().isEmpty()) return;
        // The connected-to name is required before any lookup is tried.
        if (routerInterface.getConnectedToName() == null) {
          logger.warn("Failed to assign network for router interface {}",
              routerInterface.getModelKey());
          return;
        }
        VCManager vcManager = getVCManager(routerInterface.getManager());
        if (vcManager == null) {
          logger.error("Failed to identify VCManager for routerInterface {}",
              routerInterface.getModelKey());
          return;
        }
        ModelKey l2nModelKey = Layer2Utils.getAssociatedL2Network(modelGraph, session, routerInterface,
            vcManager, iIdEntityAssociateService);
        if (l2nModelKey == null) {
          logger.warn(" No l2n found for router interface connected to {}",
              routerInterface.getConnectedToName());
          return;
        }
        updateRouterInterfaces(Sets.<RouterInterface>newHashSet(routerInterface), l2nModelKey,
            l2ToRIRefs);
        // Unlike the physical and generic functions, this one stores only after a network was
        // found.
        session.store(customerId, PropertyName._canonical.name(), routerInterface,
            DebugContext.create(this.getClass().getCanonicalName()));
      } catch (Exception ex) {
        logger.error("Exception occurred while updating l2n for routerInterface " +
            routerInterface.getModelKey(), ex);
      }

    }

    /**
     * Treats the manager reference's guid as the NSX manager id. Returns null when there is no
     * manager reference or no vCenter is found for it.
     */
    private VCManager getVCManager(Reference manager) throws Exception {
      VCManager vcManager = null;
      if (manager != null) {
        String nsxManagerId = manager.getObjectGuid();
        Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
        if (vcManagerOptional.isPresent()) {
          vcManager = vcManagerOptional.get();
        }
      }
      return vcManager;
    }

  }

  /**
   * Derives a VLAN id string for physical-router interfaces, then builds the canonical VLAN
   * network key for the default fabric from it.
   */
  static class CiscoRouterInterfaceUpdateFunction extends BaseRouterLayer2ComputationFunction {
    private CiscoRouterInterfaceUpdateFunction(ISession session, int customerId,
                                               Map<ModelKey, Set<Reference>> l2ToRIRefs) {
      super(session, customerId, l2ToRIRefs);

    }

    @Override
    protected void updateRI(RouterInterface routerInterface) {
      if (routerInterface == null) {
        return;
      }
      String riName = routerInterface.getName();
      if (riName == null) {
        logger.error("Name not set for vlan router interface {}", routerInterface.getModelKey());
        return;
      }
      try {
        String vlan = null;
        logger.info("Checking ri: {}", riName);
        // Drops the first four characters of a VLAN interface name; for example, "Vlan100" gives
        // "100".
        if (CiscoUtils.isVlanInterface(riName)) {
          logger.info("CiscoUtils.isVlanInterface is true for {}", riName);
          vlan = riName.substring(4);
          logger.info("Got vlan id: {}", vlan);
        } else {
          logger.info("CiscoUtils failed, so checking RI {}", routerInterface);
          // Otherwise falls back to the start of the interface's VLAN range.
          if (routerInterface.getVlan() != null) {
            logger.info("routerInterface.getVlan() is {}", routerInterface.getVlan());
            vlan = Integer.toString(routerInterface.getVlan().getStart());
          } else {
            logger.info("routerInterface.getVlan() is empty, huh!");
          }
        }
        // Still without an id, the name is parsed. Names containing "topology" are split on "/",
        // and a last segment containing "vlan" loses its first four characters; for example, a
        // last segment "vlan200" gives "200".
        if (NullOrEmpty.isTrue(vlan)) {
          logger.info("vlan is still null, huh, trying to get it from interface name for ACI {}", riName);
          if (riName.contains("topology")) {
            String[] splits = riName.split("/");
            String lastField = splits[splits.length-1];
            logger.info("lastfield is {}", lastField);
            if (lastField.contains("vlan")) {
              vlan = lastField.substring(4);
              logger.info("Got vlan id from aci RI: {}", vlan);
            }
          } else {
            logger.info("riName {} does not contain topology, so checking if it is checkpoint interface", riName);
            // Names containing "bond" take the part after the first dot; for example, "bond0.300"
            // gives "300". A name with no dot throws here, and the catch below logs it.
            if (riName.contains("bond")) {
              logger.info("RI seems to be of checkpoint");
              String[] splits = riName.split("\\.");
              vlan = splits[1];
              logger.info("got vlan {}", vlan);
            }
          }
        }
        if (NullOrEmpty.isFalse(vlan, true)) {
          // The network guid is built from the fixed default fabric name, the VLAN backing type
          // and the id string, then turned into a canonical VLAN network model key.
          String guid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
              BackingNetworkType.VLAN, vlan);
          ModelKey l2nModelKey = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, guid,
              VlanLayer2Network.ENTITY_TYPE).getModelKey();
          // Linked only when that network exists in this run's map.
          if (l2ToRIRefs.containsKey(l2nModelKey)) {
            updateRouterInterfaces(Sets.<RouterInterface>newHashSet(routerInterface), l2nModelKey, l2ToRIRefs);
          } else {
            logger.warn("No L2 Network found for vlan {}", vlan);
          }
          // Stored whether or not a link was set.
          session.store(customerId, PropertyName._canonical.name(), routerInterface,
              DebugContext.create(this.getClass().getCanonicalName()));
        } else {
          logger.error("Router Interface {} is not a Vlan RI, name {} ", routerInterface.getModelKey(),
              routerInterface.getName());
        }
      } catch (Exception ex) {
        logger.error("Exception occurred updating l2 for router interface "
            + routerInterface.getModelKey(), ex);
      }
    }
  }

  /**
   * Used for interfaces that match none of the other kinds. Looks up the VLAN network's object id
   * by a guid built from the interface's Vlan, and builds the model key directly.
   */
  static class GenericInterfaceUpdateFunction extends BaseRouterLayer2ComputationFunction {
    GenericInterfaceUpdateFunction(ISession session, int customerId,
                                   Map<ModelKey, Set<Reference>> l2ToRIRefs) {
      super(session, customerId, l2ToRIRefs);
    }

    @Override
    protected void updateRI(RouterInterface routerInterface) {
      if (routerInterface == null) return;
      Vlan vlan = routerInterface.getVlan();
      // Without a Vlan, no guid can be built, so the interface is neither linked nor stored.
      if (vlan == null) {
        logger.error("Vlan not set for router interface {}", routerInterface.getModelKey());
        return;
      }
      try {
        String layer2NetworkGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                BackingNetworkType.VLAN, vlan.toString());
        // A null object id means no network exists yet for this guid; in that case the interface
        // is not stored.
        Long l2ObjectId = session.getConfigStore().getObjectId(customerId, layer2NetworkGuid).get();
        if (l2ObjectId != null) {
          ModelKey l2nModelKey = ModelKey.create(customerId, ObjectType.VLAN_L2_NETWORK.getNumber(),
              l2ObjectId);
          if (l2ToRIRefs.containsKey(l2nModelKey)) {
            updateRouterInterfaces(Sets.<RouterInterface>newHashSet(routerInterface), l2nModelKey, l2ToRIRefs);
          } else {
            logger.warn("No L2 Network found for vlan {} for ri {}", vlan, routerInterface.getModelKey().getKey());
          }
          session.store(customerId, PropertyName._canonical.name(), routerInterface,
              DebugContext.create(this.getClass().getCanonicalName()));
        } else {
          logger.warn("L2 Network for Vlan {} not created yet", vlan);
        }

      } catch (Exception ex) {
        logger.error("Exception occurred updating l2 for router interface "
                + routerInterface.getModelKey(), ex);
      }
    }
  }

  /**
   * Holds the per-customer session, customer id and shared network-to-interface map that every
   * update function reads and writes. Also holds a VmwareUtils built on the same session.
   */
  static abstract class BaseRouterLayer2ComputationFunction {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected final ISession session;
    protected final int customerId;
    protected final Map<ModelKey, Set<Reference>> l2ToRIRefs;
    protected final VmwareUtils vmwareUtils;

    public BaseRouterLayer2ComputationFunction(ISession session, int customerId,
                                               Map<ModelKey, Set<Reference>> l2ToRIRefs) {
      this.session = session;
      this.customerId = customerId;
      this.l2ToRIRefs = l2ToRIRefs;
      this.vmwareUtils = new VmwareUtils(session);
    }

    protected abstract void updateRI(RouterInterface routerInterface);


    /**
     * For each interface, if the map has l2Key, it adds the interface's canonical reference to
     * that key's set and points the interface at the network. Otherwise both are left unchanged.
     * The change is in memory only, so callers must store the interface. For example, a key
     * missing from the map leaves the interface's old link in place.
     */
    protected void updateRouterInterfaces(Iterable<RouterInterface> routerInterfaces,
                                          ModelKey l2Key, Map<ModelKey, Set<Reference>> l2ToRIRefs) throws Exception {
      for (RouterInterface ri : routerInterfaces) {
        logger.debug("Setting ri {} with L2 {}", ri.getObjectGuid(), l2Key.getKey());
        Reference l2Ref = Reference.createRef(l2Key, null);
        Reference riRef = Reference.createCanonicalRef(ri);
        if (null != l2ToRIRefs.get(l2Key)) {
          l2ToRIRefs.get(l2Key).add(riRef);
          ri.setLayer2Network(l2Ref);
        } else {
          logger.info("No L2 Network {} for ri {}", l2Key.getKey(), ri.getModelKey().getKey());
        }
      }
      // The shown callers always pass a one-element set, so this message does not fire from them.
      if (Iterables.isEmpty(routerInterfaces)) {
        logger.info("No RouterInterfaces for l2 {}", l2Key.getKey());
      }

    }
  }

  /**
   * Only exceptions thrown while starting the lookup are caught here; a failure inside the
   * returned future shows up later at the Await.
   */
  private ListenableFuture<Iterable<ModelKey>> getModelKeysFuture(ISession session,
    SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName) {
    try {
      return session.getAllModelKeys(customerId, objectType, propertyName);
    } catch (Exception e) {
      logger.error("Error in retrieving modelKeys for customerId={}, objectType={}, propertyName={}", customerId, objectType, propertyName);
      throw propagate(e);
    }
  }

  /**
   * Blocks on each of the three key lookups, drops null keys, and gives every remaining key its
   * own empty set. A key returned more than once keeps a single entry.
   */
  private Map<ModelKey, Set<Reference>> getL2ToRIRefsMap(ISession session, int customerId, String propertyName) {
    try {
      Map<ModelKey, Set<Reference>> retVal = new HashMap<>();
      List<ModelKey> modelKeys = new ArrayList<>();
      addAll(session.getAllModelKeys(customerId, ObjectType.NATIVE_L2_NETWORK, propertyName).get(), modelKeys);
      addAll(session.getAllModelKeys(customerId, ObjectType.VLAN_L2_NETWORK, propertyName).get(), modelKeys);
      addAll(session.getAllModelKeys(customerId, ObjectType.VXLAN_L2_NETWORK, propertyName).get(), modelKeys);
      for (ModelKey mk : removeNulls(modelKeys)) {
        retVal.put(mk, new HashSet<Reference>());
      }
      return retVal;
    } catch (Exception e) {
      logger.error("Error in retrieving ModelKeys for customerId={}, propertyName={}", customerId, propertyName);
      throw propagate(e);
    }
  }

  /**
   * Returns every input message, plus one extra message for each ROUTER_INTERFACE change event.
   * For example, a change message with three payloads, two of them router-interface events, yields
   * the original plus two new messages.
   */
  @Override
  public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
    List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
    for (SelfDescribingMessageDO sdm : sdms) {
      if (sdm.getType().equals("com.pelvanix.model.change")) {
        for (ByteString payload : sdm.getPayloadsList()) {
          try {
            ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
            ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
            // A protobuf enum's valueOf(int) gives null for an unknown number, hence the null
            // check.
            ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
            String sdmType = null;
            if (objectType != null) {
              switch (objectType) {
                case ROUTER_INTERFACE:
                  sdmType = "com.pelvanix.model.change.RouterInterfaceL2Change";
                  break;
                default:
                  break;
              }
            }
            // Each copy keeps the original's fields but carries only this one payload, the
            // router-interface change type and the fixed hash key "L3GraphTrigger".
            if (sdmType != null) {
              //if type == null, then we don't need to send a new SDM
              retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm)
                  .clearPayloads().addPayloads(payload).setType(sdmType)
                  .setHashKey("L3GraphTrigger")
                  .build());
            }

          } catch (InvalidProtocolBufferException e) {
            // A payload that does not parse is logged and skipped; the other payloads and messages
            // are still handled.
            logger.error("Invalid change proto received in sdm: " + TextFormat.printToString(sdm), e);
          }
        }
      }
    }
    return retSDMs;
  }
}
