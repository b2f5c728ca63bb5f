/*
 * Reports networks that cannot be reached through routing from a distributed logical router (DLR).
 * The constructor accepts only a distributed router device that has at least one logical router,
 * and keeps the key of the first one. call reloads that router and skips it when it has at most
 * one interface. Otherwise it runs NetworkReachabilityComputation from the key and turns each
 * result into an event. A result whose target VRF is a distributed router becomes a DLR event, and
 * one whose target is an edge router becomes an Edge event. Any exception is logged, and the
 * events built so far are still returned in a successful future.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Futures;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDeviceEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.DLRNetworksNotReachableEvent;
import com.pelvanix.model.core.events.EdgeNetworksNotReachableEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class DLRNetworksNotReachableEventFunction extends AbstractEventFunction<IEntity> {

  /**
   * Key of the first logical router returned by the device's iterator. Other logical routers on
   * the same device are not evaluated.
   */
  private final ModelKey dlrKey;
  private final DPHealthService dpHealthService;
  /**
   * Built once from the session and schema. It is shared by the reachability computation and by
   * the vendor lookup in getVendorTypeAndName.
   */
  private final ModelGraph graph;
  private final ListeningExecutorService executor;

  public DLRNetworksNotReachableEventFunction(RouterDevice routerDevice, ISession session,
      String eventSource, InventoryLookupService invService, Schema schema,
      DPHealthService dpHealthService, ExecutionContext executionContext,
      Set<ObjectType> disabledEventTypes, ListeningExecutorService executor) {

    super(session, eventSource, invService, schema, executionContext, disabledEventTypes);

    // Invalid devices are rejected with IllegalArgumentException before any field is set.
    Preconditions.checkArgument(
        routerDevice.getSubTypesEnum().contains(ObjectType.DISTRIBUTED_ROUTER_DEVICE),
        "Not a distributed router device");
    Preconditions.checkArgument(!routerDevice.getLogicalRouters().isEmpty(),
        "No LogicalRouter associated with router device");

    this.dlrKey = routerDevice.getLogicalRouters().iterator().next().getModelKey();
    this.dpHealthService = dpHealthService;
    this.graph = new ModelGraph(session, schema);
    this.executor = executor;
  }


  @Override
  public Future<Iterable<IEvent>> call() throws Exception {

    List<IEvent> events = new ArrayList<>();

    try {


      // Loads only the canonical property. The get() call blocks until the lookup completes.
      com.pelvanix.model.core.routing.LogicalRouter dlr = (LogicalRouter) session
          .get(this.dlrKey, BaseCoreEntity.PropertyName._canonical.name()).get();
      logger.info("Evaluating DLR {} for network route from associated edges", dlr.getModelKey());

      // A DLR with zero or one router interface is treated as having no internal network, so no
      // computation runs.
      if (dlr.getRouterInterfaces().size() <= 1) {
        logger.info("DLR {} does not have any internal network, ignoring", dlr.getModelKey());
        return emptyEventsFuture();
      }

      NetworkReachabilityComputation networkReachabilityComputation =
          new NetworkReachabilityComputation(this.graph, this.dpHealthService, session, executor);

      // Each result names a from VRF, a target VRF and the network keys that the target VRF cannot
      // reach.
      Collection<NetworkReachabilityComputation.UnreachableNetworks> networks =
          networkReachabilityComputation.compute(dlrKey);

      for (NetworkReachabilityComputation.UnreachableNetworks unreachableNetwork : networks) {

        ModelKey fromVRFMK = unreachableNetwork.getFromVRF();
        LogicalRouter fromVRF = (LogicalRouter) session.get(fromVRFMK,
            BaseCoreEntity.PropertyName._canonical.name()).get();
        LogicalRouter nonReachableVRF =
            (LogicalRouter) session.get(unreachableNetwork.getToVRF(),
            BaseCoreEntity.PropertyName._canonical.name()).get();

        // Collections2.transform returns a lazy view. Each key is turned into a Reference when the
        // event creators copy the view into a HashSet.
        Collection<Reference> networkRefs = Collections2.transform(unreachableNetwork.getNotReachableNetworks(), new Function<ModelKey, Reference>() {
          @Nullable
          @Override
          public Reference apply(@Nullable ModelKey input) {
            return new Reference(input);
          }
        });

        // A target VRF that is neither a distributed nor an edge router produces no event.
        if (nonReachableVRF.isDistributedRouter()) {
          events.add(createDLREvent(nonReachableVRF, fromVRF, networkRefs));
        } else if (nonReachableVRF.isEdgeRouter()) {
          events.add(createEdgeEvent(nonReachableVRF, fromVRF, networkRefs));
        }
      }
    } catch (Exception ex) {
      // Because the exception is caught, a failure partway through drops the remaining results but
      // keeps the events already added. The returned future never fails.
      logger.error("Exception occurred in function ", ex);
    }

    return Futures.successful(events);
  }

  private EdgeNetworksNotReachableEvent createEdgeEvent(LogicalRouter toVRF, LogicalRouter fromVRF,
      Collection<Reference> networkRefs) {
    String formatMsg = "Networks of Edge (%s) are not reachable from Router (%s) due to routing issue.";
    String msg = String.format(formatMsg, toVRF.getName(), fromVRF.getName());
    logger.info(msg);

    EdgeNetworksNotReachableEvent event = new EdgeNetworksNotReachableEvent();

    // For Edge events the source router is stored as the physical VRF and the unreachable router
    // as the edge.
    event.setPhysicalVRF(Reference.createCanonicalRef(fromVRF));
    event.setEdge(Reference.createCanonicalRef(toVRF));
    event.setImpactedNetworks(Sets.newHashSet(networkRefs));
    event.setManager(toVRF.getManager());

    // The related entities are the physical VRF and the edge's manager, and the edge is the only
    // anchor.
    updateBaseEventFields(event, ImmutableSet.of(event.getPhysicalVRF(),toVRF.getManager()),
        ImmutableSet.of(event.getEdge()),
        eventSource, msg, ObjectType.PROBLEM);

    return event;
  }

  private DLRNetworksNotReachableEvent createDLREvent(LogicalRouter dlr,
      LogicalRouter fromVRF, Collection<Reference> layer2Networks) {

    String formatMsg = "Networks of DLR (%s) are not reachable from Router (%s) due to routing issue.";
    String msg = String.format(formatMsg, dlr.getName(), fromVRF.getName());
    logger.info(msg);

    DLRNetworksNotReachableEvent event = new DLRNetworksNotReachableEvent();

    // In a DLR event the roles are stored the other way round: the unreachable router is the DLR,
    // and the source VRF goes in the edge field.
    event.setLdr(Reference.createCanonicalRef(dlr));
    event.setEdge(Reference.createCanonicalRef(fromVRF));
    event.setManager(dlr.getManager());

    Pair<String, String> vendorTypeAndName = getVendorTypeAndName(fromVRF);

    // Vendor type and edge name stay unset unless the source VRF is a physical router that has an
    // associated device.
    if (vendorTypeAndName != null) {
      event.setVendorType(vendorTypeAndName.getLeft());
      event.setEdgeName(vendorTypeAndName.getRight());
    }

    event.setImpactedNetworks(Sets.newHashSet(layer2Networks));

    // Both the DLR and the source VRF are anchors, and the DLR's manager is added to the related
    // entities.
    updateBaseEventFields(event, ImmutableSet.of(event.getEdge(), event.getLdr(),
        dlr.getManager()),
        ImmutableSet.of(event.getLdr(), event.getEdge()),
        eventSource, msg, ObjectType.PROBLEM);

    return event;
  }

  /**
   * Follows routerDevice.associatedDevices from the VRF's key and reads the first device reached,
   * as (vendor, name). It returns null when no device is found or when the VRF is not a physical
   * router. The traversal runs before the physical-router check, so it happens for every VRF.
   */
  private Pair<String, String> getVendorTypeAndName(LogicalRouter vrf) {

    Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(graph).start(vrf.getModelKey().getKey())
        .rel("routerDevice.associatedDevices")
        .build();

    if (processor.hasNext()) {

      BaseDeviceEntity entity = (BaseDeviceEntity) processor.next().getRawElement();

      if (vrf.isPhysicalRouter()) {
        return Pair.of(entity.getVendor(), entity.getName());
      }
    }
    return null;
  }

  @Override
  public IEntity getAnchorEntity() {
    // Events from this function do not have one anchor entity, so null is returned.
    return null;
  }
}
