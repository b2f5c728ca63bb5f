/*
 * Runs as a Callable that fills a topology builder with the Layer 3 graph of one VRF. It reads the
 * customer's stored L3 network runtime graph, falling back to an empty graph, and hands it to
 * VrfLayer3GraphBuilder to get the VRF's subgraph. It then copies that subgraph's ids, nodes and
 * edges into the builder's topology graph builder and returns the same TopologyBuilder it was
 * given.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.layer3.VrfLayer3GraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeEdgeLayer3Topology implements Callable<TopologyBuilder> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final TopologyBuilder topologyBuilder;
    private final GraphBuilder graphBuilder;
    private final IReadSession session;
    private final int customerId;
    private final ModelKey vrfKey;

    /**
     * Rejects a null identifier or one with no objects of interest before any field is set.
     */
    public ComputeEdgeLayer3Topology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session, TopologyBuilder topologyBuilder) {
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");
        this.topologyBuilder = topologyBuilder;
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.session = session;
        List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        customerId = graphIdentifier.getCustomerId();
        // Only the first object of interest is used, as the VRF key; any later ones are ignored.
        vrfKey = objs.get(0);
    }

    @Override
    public TopologyBuilder call() throws Exception {

        Stopwatch stopWatch = Stopwatch.createStarted();

        // get the l3Graph, if one does not exist, then create a new graph
        Graph l3Graph = getL3Graph();
        DataModel dataModel = DataModelFactory.createFromResources();
        VrfLayer3GraphBuilder vrfL3Builder = new VrfLayer3GraphBuilder(session, dataModel, l3Graph);

        Graph vrfL3Graph = vrfL3Builder.getVrfGraph(vrfKey);

        // copy the vrf graph's ids
        graphBuilder.setIds(vrfL3Graph.getIds());
        // convert the vrf l3 graph to our topology graph
        convertToTopologyGraph(graphBuilder, vrfL3Graph);

        // The elapsed time is read while the stopwatch is still running, so the stop call below
        // does not change the logged value.
        logger.debug("Time taken for l3 graph computation for vrf {} is {} ms",
                vrfKey, stopWatch.elapsed(TimeUnit.MILLISECONDS));

        stopWatch.stop();
        return topologyBuilder;
    }

    @Nullable
    private Graph getL3Graph() throws Exception {

        // get the runtime for Layer 3 Graph
        Iterator<? extends ModelKey> l3RuntimeKeys = session.getAllModelKeys(customerId, ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get().iterator();
        // With no L3 runtime key for the customer, an empty graph is used, and the VRF graph is
        // derived from it.
        if (!l3RuntimeKeys.hasNext()) {
            return DefaultGraphBuilder.newBuilder().build();
        }
        // Only the first runtime key is read, even if the session returns more than one.
        ModelKey l3RuntimeMk = l3RuntimeKeys.next();
        Layer3NetworkRuntime networkRuntime = (Layer3NetworkRuntime) session.get(l3RuntimeMk, BaseCoreEntity.PropertyName._runtime.name()).get();
        // A missing runtime object falls back to the same empty graph.
        if (networkRuntime != null) {
            return networkRuntime.getGraph();
        }
        return DefaultGraphBuilder.newBuilder().build();

    }

    private void convertToTopologyGraph(GraphBuilder topologyGraphBuilder, Graph graph) {
        // All nodes are added, without a property bag, before any edge, so every edge endpoint
        // already exists.
        for (Node node : graph.getNodes()) {
            String id = node.getId();
            topologyGraphBuilder.addNode(id);
        }

        for (Edge edge : graph.getEdges()) {
            // Each edge keeps the source edge's relationship and direction rather than being made
            // undirected.
            topologyGraphBuilder.addEdge(edge.getFromNodeId(), edge.getToNodeId(), edge.getEdgeRelationship(), edge.getEdgeDirection());
        }
    }

}
