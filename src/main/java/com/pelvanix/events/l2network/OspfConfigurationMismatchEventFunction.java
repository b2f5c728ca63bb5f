/*
 * For a distributed router device, checks each edge router that shares a layer-2 network with its
 * logical router, and raises an OSPF configuration-mismatch problem event for an edge that does
 * not list the DLR among its neighbor VRFs and lacks one of the DLR's OSPF area IDs. The
 * constructor validates the device and fixes the DLR key. call() then traverses to the edges,
 * reads each edge's denormalized router record, compares OSPF areas loaded through each router's
 * device config, and returns the collected events as an already completed future.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Futures;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.OspfConfigurationMismatchEvent;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.OspfArea;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RouterDO;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class OspfConfigurationMismatchEventFunction extends AbstractEventFunction<IEntity> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Taken from the first logical router the device lists; only that router is evaluated.
     */
    private final ModelKey dlrKey;

    public OspfConfigurationMismatchEventFunction(RouterDevice routerDevice, ISession session, String eventSource,
                                                  InventoryLookupService invService, Schema schema,
                                                  ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        // Both checks throw IllegalArgumentException, so a function is never built for a
        // non-distributed device or one without logical routers.
        Preconditions.checkArgument(routerDevice.getSubTypesEnum().contains(ObjectType.DISTRIBUTED_ROUTER_DEVICE),
                "Not a distributed router device");
        Preconditions.checkArgument(!routerDevice.getLogicalRouters().isEmpty(),
                "No LogicalRouter associated with router device");
        dlrKey = routerDevice.getLogicalRouters().iterator().next().getModelKey();
    }

    /**
     * Each edge yields at most one event, carrying the first DLR area ID missing on that edge.
     * Edges without a denormalized record are skipped.
     */
    @Override
    public Future<Iterable<IEvent>> call() throws Exception {

        logger.info("Evaluating DLR {} for network route from associated edges", dlrKey);
        ModelGraph graph = new ModelGraph(session, schema);

        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(graph)
                .start(dlrKey.getKey())
                .rel("routerInterfaces.layer2Network")
                .rel("gatewayRouterNetworkInterfaces.router")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        LogicalRouter router = (LogicalRouter) input.getRawElement();
                        return router.isEdgeRouter();
                    }
                }).build();
        // Returns early with an empty future so that the missing-edge case gets its own error log;
        // the DLR is not loaded in that case.
        if (!processor.hasNext()) {
            logger.error("No Edge associated with this DLR {}", dlrKey);
            return emptyEventsFuture();
        }

        LogicalRouter dlr = session.<LogicalRouter>get(dlrKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        List<IEvent> events = new ArrayList<>();
        while (processor.hasNext()) {
            LogicalRouter associatedEdge = (LogicalRouter) processor.next().getRawElement();

            DenormEntity edgeDenorm = session.<DenormEntity>get(associatedEdge.getModelKey(),
                    BaseCoreEntity.PropertyName._denorm.name()).get();
            if (edgeDenorm == null) {
                logger.info("No denorm found for edge {}", associatedEdge.getModelKey());
                continue;
            }
            RouterDO edgeVRF = RouterDO.newBuilder().mergeFrom(edgeDenorm.getMessage()).build();
            // Lists.transform is a lazy view, so the contains call below converts each neighbor
            // reference as it compares.
            List<ModelKey> neighbors = Lists.transform(edgeVRF.getNeighborVRFsList(),
                    new Function<ReferenceDO, ModelKey>() {
                        @Nullable
                        @Override
                        public ModelKey apply(@Nullable ReferenceDO input) {
                            return ModelKey.create(input.getModelKey());
                        }
                    });
            // An edge that already lists the DLR among its neighbor VRFs gets no OSPF comparison.
            if (!neighbors.contains(dlrKey)) {
                Integer ospfMismatchAreaID = getOspfMismatchAreaID(dlr, associatedEdge);
                if (ospfMismatchAreaID != null) {
                    events.add(createEvent(dlr, associatedEdge, ospfMismatchAreaID));
                }
            } else {
                logger.debug("There is no neighbours for DLR {} ", dlr.getModelKey());
            }
        }
        return Futures.successful(events);
    }

    /**
     * Returns the first DLR area ID, in set iteration order, that is absent from the edge's area
     * IDs. It returns null when either side has no areas or when every DLR area is present.
     * Example: DLR {0, 10} and edge {0} give 10; DLR {0} and edge {0, 20} give null, because only
     * DLR areas missing on the edge count.
     */
    private Integer getOspfMismatchAreaID(LogicalRouter dlr, LogicalRouter associatedEdge) throws Exception {
        Set<OspfArea> ospfAreasDlr = getOspfAreas(dlr);

        if (NullOrEmpty.isTrue(ospfAreasDlr)) {
            logger.info("DLR OSPF area is not found for {}", dlr.getModelKey());
            return null;
        }
        Set<OspfArea> ospfAreasAssociatedEdge = getOspfAreas(associatedEdge);

        if (NullOrEmpty.isTrue(ospfAreasAssociatedEdge)) {
            logger.info("Associated LDR area is not found for {}", associatedEdge.getModelKey());
            return null;
        }
        Collection<Integer> edgsOspfAreaIds = Collections2.transform(ospfAreasAssociatedEdge,
                new Function<OspfArea, Integer>() {
                    @Nullable
                    @Override
                    public Integer apply(@Nullable OspfArea input) {
                        return input.getAreaId();
                    }
                });
        if (NullOrEmpty.isTrue(edgsOspfAreaIds)) {
            logger.info("EDGE OSPF area is not found for {}", associatedEdge.getModelKey());
            return null;
        }
        for (OspfArea ospfArea: ospfAreasDlr) {
            if (!edgsOspfAreaIds.contains(ospfArea.getAreaId())) {
                logger.error("DLR OSPF area ID {} doesn't match with any of the EDGE OSPF area IDs {}",
                        ospfArea.getAreaId(), edgsOspfAreaIds);
                return ospfArea.getAreaId();
            }
        }
        return null;
    }

    /**
     * Returns null when the router device is missing, OSPF is not Enabled, or no OSPF config
     * exists. Callers treat null the same as an empty set through NullOrEmpty.
     */
    private Set<OspfArea> getOspfAreas(LogicalRouter logicalRouter) throws Exception {
        Reference rdRef = logicalRouter.getRouterDevice();
        RouterDevice rd = session.<RouterDevice>get(rdRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (rd == null) {
            return null;
        }
        // Only OSPF area IDs from the OSPF config are considered
        RouterConfig rc = rd.getRouterConfig();
        if (rc != null && rc.getOspf() == FlagState.Enabled && rc.getOspfConfig() != null) {
            return rc.getOspfConfig().getOspfAreas();
        }
        return null;
    }

    private OspfConfigurationMismatchEvent createEvent(LogicalRouter dlr, LogicalRouter associatedEdge,
                                                       Integer ospfAreaID) {
        String formatMsg = "OSPF Area Id of DLR (%s) is not present on Edge (%s). Missing AreaID = (%d)";
        String msg = String.format(formatMsg, dlr.getName(), associatedEdge.getName(), ospfAreaID);
        OspfConfigurationMismatchEvent event = new OspfConfigurationMismatchEvent(
                Reference.createCanonicalRef(dlr),
                Reference.createCanonicalRef(associatedEdge),
                ospfAreaID);
        event.setManager(dlr.getManager());
        // The first set holds both routers plus the DLR's manager; the second holds only the two
        // routers.
        updateBaseEventFields(event, ImmutableSet.of(Reference.createCanonicalRef(dlr),
                        Reference.createCanonicalRef(associatedEdge), dlr.getManager()),
                ImmutableSet.of(
                        Reference.createCanonicalRef(associatedEdge),
                        Reference.createCanonicalRef(dlr)),
                eventSource,
                msg,
                ObjectType.PROBLEM);
        return event;
    }

    @Override
    public IEntity getAnchorEntity() {
        return null;
    }
}
