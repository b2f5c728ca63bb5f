/*
 * Detects MTU mismatches around tier-0 routers in a layer-3 graph and raises one problem event for
 * each router that has any. call() picks the graph nodes whose id is a logical router and whose
 * only subtype is NSXT_TIER0_ROUTER. For each of these, Layer3Utils supplies the uplink interfaces
 * and a map from each uplink-side edge to its connected edges. The source interface's MTU is
 * compared with each connected interface's MTU, and the mismatches are merged into one map from
 * MTU to interfaces, which raiseEvent turns into MtuInterfaceMap entries. Events are returned in
 * an already-completed future.
 */
package com.pelvanix.events.nsxt;

import akka.dispatch.Futures;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.nsx.MtuInterfaceMap;
import com.pelvanix.model.core.events.nsxt.NSXTMtuMismatchEvent;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class NSXTMTUMismatchEventFunction extends AbstractEventFunction<NSXTRouterDevice> {

  /**
   * Used only to tag error logs.
   */
  private final int customerId;
  private final Layer3Utils layer3Utils;
  /**
   * Must be the graph layer3Utils was built on, since node ids from its connectivity map are
   * looked up here.
   */
  private final Graph graph;

  protected NSXTMTUMismatchEventFunction(
      ISession session,
      String eventSource,
      InventoryLookupService invService,
      Schema schema,
      ExecutionContext executionContext,
      Set<ObjectType> disabledEventTypes,
      int customerId,
      Layer3Utils layer3Utils,
      Graph graph) {
    super(session, eventSource, invService, schema, executionContext, disabledEventTypes);
    this.customerId = customerId;
    this.layer3Utils = layer3Utils;
    this.graph = graph;
  }

  @Override
  public Future<Iterable<IEvent>> call() throws Exception {
    List<IEvent> events = new ArrayList<>();
    // When this event type is disabled, the graph is not scanned and an empty list is returned.
    if (!isEventDisabled(ObjectType.NSXTMtuMismatchEvent)) {
      try {
        List<Node> nodes =
            graph.getNodes(
                node -> {
                  return isNsxtTier0Router(node);
                });
        for (Node t0 : nodes) {
          processTier0Router(t0, events);
        }
      } catch (Exception e) {
        // An exception from any router stops the scan but keeps the events already raised for
        // earlier routers.
        logger.error("Error while processing for customer " + customerId, e);
      }
    }

    return Futures.successful(events);
  }

  private void processTier0Router(Node t0, List<IEvent> events) throws Exception {
    ModelKey t0Mk = ModelKey.create(t0.getId());
    Set<Reference> uplinkRouterInterfaces = layer3Utils.getUplinkRouterInterfaces(t0Mk);
    if (NullOrEmpty.isTrue(uplinkRouterInterfaces)) {
      logger.info("No uplink interfaces for T0 {}. Nothing to process.", t0Mk);
      return;
    }
    // Accumulates across all uplinks of this router, so one MTU key can collect interfaces from
    // several connectivity entries.
    Map<Integer, Set<Reference>> mtuInterfaceMap = new HashMap<>();
    Map<Edge, List<Edge>> connectivityMap =
        layer3Utils.getConnectivityMap(t0Mk, uplinkRouterInterfaces);
    for (Map.Entry<Edge, List<Edge>> entry : connectivityMap.entrySet()) {
      Edge source = entry.getKey();
      L3RouterInterfaceNode l3RINode = getL3RouterInterfaceNode(source.getFromNodeId());
      // Keys whose from-node is not a router interface node in the graph are ignored.
      if (l3RINode == null) continue;
      // An MTU of -1 is treated as unset: such a source is skipped entirely, and
      // getInterfacesWithDiffMTU likewise drops peers with -1.
      if (l3RINode.getMtu() == -1) {
        logger.info("MTU not set for ri {}. skipping this ri.", source.getFromNodeId());
        continue;
      }
      Map<Integer, Set<Reference>> interfacesWithDiffMTU =
          getInterfacesWithDiffMTU(entry.getValue(), l3RINode.getMtu());
      // The source interface is recorded only when at least one peer differs; for example, source
      // 1500 with peers 9000 and 1500 adds {1500: [source], 9000: [first peer]}.
      if (NullOrEmpty.isFalse(interfacesWithDiffMTU)) {
        populateMtuInterfaceMap(
            mtuInterfaceMap,
            interfacesWithDiffMTU,
            l3RINode.getMtu(),
            l3RINode.getRouterInterface());
      }
    }

    // Raise event if there is MTU mismatch for this T0 router
    if (NullOrEmpty.isFalse(mtuInterfaceMap)) {
      raiseEvent(t0Mk, t0, mtuInterfaceMap, events);
    }
  }

  private void raiseEvent(ModelKey t0Mk, Node t0, Map<Integer, Set<Reference>> mtuInterfaceMap, List<IEvent> events)
      throws ExecutionException, InterruptedException {
    // Blocks on the session read; without a canonical router no event is raised, even though
    // mismatches were found.
    LogicalRouter t0LR = session.<LogicalRouter>get(t0Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (t0LR == null) {
      logger.info("vrf {} doesnt exists. not raising event.", t0Mk);
      return;
    }
    Reference manager = t0LR.getManager();
    List<MtuInterfaceMap> mtuInterfaceMaps = convertToMtuMap(mtuInterfaceMap);
    // Related entities are the manager, any service-router children and every interface in the MTU
    // groups, deduplicated by the set.
    Set<Reference> sRs = getSRsForTierRouter(t0);
    Set<Reference> relatedEntities = new HashSet<>();
    relatedEntities.add(manager);
    relatedEntities.addAll(sRs);
    relatedEntities.addAll(
        mtuInterfaceMaps.stream()
            .flatMap(mtuInterfaceMap1 -> mtuInterfaceMap1.getInterfaces().stream())
            .collect(Collectors.toSet()));
    logger.info("Generating an MTU mismatch event for vrf {}", t0Mk);
    NSXTMtuMismatchEvent event = new NSXTMtuMismatchEvent();
    event.setNsxtManager(manager);
    event.setManager(manager);
    event.setMtuInterfaceMaps(mtuInterfaceMaps);
    // The anchor is the router device of the canonical router, and the message is empty.
    updateBaseEventFields(
        event,
        Sets.newHashSet(relatedEntities),
        Sets.newHashSet(t0LR.getRouterDevice()),
        eventSource,
        "",
        ObjectType.PROBLEM);
    events.add(event);
  }

  private Set<Reference> getSRsForTierRouter(Node t0) {
    // Returns an empty set when the node or its data is missing, or when the data is not router
    // data.
    if (t0 == null || t0.getData() == null || !(t0.getData() instanceof L3RouterNode)) {
      return Collections.emptySet();
    }
    L3RouterNode t0Data = (L3RouterNode) t0.getData();
    Set<Reference> childVrfs = t0Data.getChildVrfs();
    if (NullOrEmpty.isFalse(childVrfs)) {
      Set<Reference> srs =
          childVrfs.stream().filter(this::isNSXTServiceRouter).collect(Collectors.toSet());
      return srs;
    }
    return Collections.emptySet();
  }

  private boolean isNSXTServiceRouter(Reference childRef) {
    Node childNode = graph.getNode(childRef.getModelKey()
                                           .getKey());
    if (childNode == null || childNode.getData() == null
        || !(childNode.getData() instanceof L3RouterNode)) {
      return false;
    }
    L3RouterNode router = (L3RouterNode) childNode.getData();
    // A service router here is a child whose subtypes are exactly NSXT_TIER0_ROUTER and
    // NSXT_SERVICE_ROUTER, so it never matches isNsxtTier0Router, which needs NSXT_TIER0_ROUTER
    // alone.
    if (router.getSubTypes()
              .size() == 2
        && router.getSubTypes()
                 .contains(ObjectType.NSXT_TIER0_ROUTER)
        && router.getSubTypes()
                 .contains(ObjectType.NSXT_SERVICE_ROUTER)) {
      return true;
    }
    return false;
  }

  /**
   * Produces one MtuInterfaceMap per MTU key, in the map's iteration order, holding that key's
   * interface set.
   */
  private List<MtuInterfaceMap> convertToMtuMap(Map<Integer, Set<Reference>> mtuInterfaceMap) {
    List<MtuInterfaceMap> list = new LinkedList<>();
    for (Map.Entry<Integer, Set<Reference>> entry : mtuInterfaceMap.entrySet()) {
      MtuInterfaceMap map = new MtuInterfaceMap();
      map.setMtu(entry.getKey());
      map.setInterfaces(entry.getValue());
      list.add(map);
    }
    return list;
  }

  private void populateMtuInterfaceMap(
      Map<Integer, Set<Reference>> mtuInterfaceMap,
      Map<Integer, Set<Reference>> interfacesWithDiffMTU,
      int srcMtu,
      Reference srcRI)
      throws Exception {
    // The source interface goes under its own MTU first, then each differing group is merged under
    // its MTU.
    populateMap(mtuInterfaceMap, srcMtu, Sets.newHashSet(srcRI));

    for (Map.Entry<Integer, Set<Reference>> entry : interfacesWithDiffMTU.entrySet()) {
      populateMap(mtuInterfaceMap, entry.getKey(), entry.getValue());
    }
  }

  private void populateMap(
      Map<Integer, Set<Reference>> mtuInterfaceMap, int srcMtu, Set<Reference> mks)
      throws Exception {
    // Creates the set on first use of an MTU; later calls add to it, and equal references
    // collapse.
    if (!mtuInterfaceMap.containsKey(srcMtu)) {
      mtuInterfaceMap.put(srcMtu, new HashSet<>());
    }

    for (Reference ri : mks) {
      // References with an empty name have it fetched from the session and set on the same
      // Reference object before being stored.
      if (NullOrEmpty.isTrue(ri.getName())) {
        String name =
            session.retrieve(ri.getModelKey(), BaseCoreEntity.PropertyName._name.name())
                   .get();
        ri.setName(name);
      }
    }

    mtuInterfaceMap.get(srcMtu)
                   .addAll(mks);
  }

  /**
   * Groups peers by MTU, skipping peers that are not router interface nodes, that have MTU -1 or
   * that equal the source MTU; for example, source 1500 with peers at 9000, 9000, 1500 and -1
   * gives {9000: two interfaces}.
   */
  private Map<Integer, Set<Reference>> getInterfacesWithDiffMTU(List<Edge> value, int mtu) {
    Map<Integer, Set<Reference>> mtuInterfaceMap = new HashMap<>();
    for (Edge edge : value) {
      L3RouterInterfaceNode l3RINode = getL3RouterInterfaceNode(edge.getFromNodeId());
      if (l3RINode != null) {
        int destMTU = l3RINode.getMtu();
        if (destMTU != -1 && destMTU != mtu) {
          logger.info("mtu {} ri {}", destMTU, l3RINode.getKey());
          if (!mtuInterfaceMap.containsKey(destMTU)) {
            mtuInterfaceMap.put(destMTU, new HashSet<>());
          }
          mtuInterfaceMap.get(destMTU)
                         .add(l3RINode.getRouterInterface());
        }
      }
    }
    return mtuInterfaceMap;
  }

  /**
   * Returns the router interface data only when the id's object type is ROUTER_INTERFACE_VALUE and
   * the graph holds a node with L3RouterInterfaceNode data; otherwise returns null.
   */
  private L3RouterInterfaceNode getL3RouterInterfaceNode(String riId) {
    // 16 is the object type of router interfaces
    if (ModelKey.create(riId)
                .getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE) {
      Node sourceRI = graph.getNode(riId);
      if (sourceRI == null || sourceRI.getData() == null
          || !(sourceRI.getData() instanceof L3RouterInterfaceNode)) return null;
      return (L3RouterInterfaceNode) sourceRI.getData();
    }
    return null;
  }

  private boolean isNsxtTier0Router(Node vrfNode) {
    // Nodes without an id or data are rejected before the id is parsed into a model key.
    if (vrfNode == null || NullOrEmpty.isTrue(vrfNode.getId()) || vrfNode.getData() == null) return false;
    int ot = ModelKey.create(vrfNode.getId())
                     .getObjectType();
    // 96 is the object type of routers
    if (ot != ObjectType.LOGICAL_ROUTER_VALUE) return false;
    Object obj = vrfNode.getData();
    if (!(obj instanceof L3RouterNode)) return false;
    L3RouterNode routerNode = (L3RouterNode) obj;
    // Only a router whose single subtype is NSXT_TIER0_ROUTER qualifies; a router that also
    // carries any other subtype is not treated as tier-0 here.
    if (routerNode.getSubTypes()
                  .size() == 1
        && routerNode.getSubTypes()
                     .contains(ObjectType.NSXT_TIER0_ROUTER))
      return true;
    return false;
  }

  @Override
  public NSXTRouterDevice getAnchorEntity() {
    // Returns a new, empty NSXTRouterDevice on each call rather than one tied to a router.
    return new NSXTRouterDevice();
  }
}
