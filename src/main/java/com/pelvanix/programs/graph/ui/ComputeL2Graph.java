/*
 * Fills a caller-supplied TopologyBuilder with the L2 topology graph of one VLAN or VXLAN network.
 * For a network with more than 50 vNICs, call takes the topology that GraphComputationProgram
 * persisted on the runtime entity. For smaller networks it computes the topology on the spot with
 * the matching compute class and a separate builder. The graph's nodes, edges and ids, and the
 * topology's paths and context, are then copied into the caller's builder. Every path returns that
 * same builder, left unchanged when the key is not an L2 network, the network or its stored
 * topology is missing, or the topology has no graph.
 */
package com.pelvanix.programs.graph.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer2NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.Topology;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.AbstractComputeL2TopologyGraph;
import com.pelvanix.programlibrary.ComputeVlanTopologyGraph;
import com.pelvanix.programlibrary.ComputeVxLanTopologyGraph;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeL2Graph implements Callable<TopologyBuilder> {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final IReadSession session;
    private final ModelKey modelKey;
    private final TopologyBuilder topologyBuilder;
    private final ExecutorService executorService;

    /**
     * Requires a non-null identifier with at least one object of interest, and a non-null builder.
     * Only the first key is kept, and the identifier's graph type is ignored because call derives
     * the type from the key's object type. The session and executor are not checked here.
     */
    public ComputeL2Graph(IReadSession session, GraphIdentifier<ModelKey> graphIdentifier, TopologyBuilder topologyBuilder, ExecutorService executorService) {
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");
        Preconditions.checkNotNull(topologyBuilder, "empty topologyBuilder");
        this.session = session;
        this.modelKey = graphIdentifier.getObjectsOfInterest().get(0);
        this.topologyBuilder = topologyBuilder;
        this.executorService = executorService;

    }

    @Override
    public TopologyBuilder call() throws Exception {
        // This stopwatch times the whole call, and each stage logs the elapsed total.
        Stopwatch s = Stopwatch.createStarted();
        logger.info("Computing UI graph for L2 key {}", modelKey.getKey());

        // only object types 11 and 12 (L2 networks) have a topology graph
        if (modelKey.getObjectType() != ObjectType.VXLAN_L2_NETWORK_VALUE && modelKey.getObjectType() != ObjectType.VLAN_L2_NETWORK_VALUE) {
            return topologyBuilder;
        }
        // The canonical entity supplies the vNIC list that chooses between the stored and the
        // locally computed topology.
        Layer2Network l2n = session.<Layer2Network>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2n == null) {
            logger.error("No Layer2 network for {}", modelKey);
            return topologyBuilder;
        }
        Topology topology = null;
        // The literal 50 matches GraphComputationProgram.VNIC_COUNT_THRESHOLD, and only networks
        // above it have a persisted graph. For example, 51 vNICs reads the runtime, while 50
        // computes locally.
        if (l2n.getVnics().size() > 50) {
            Layer2NetworkRuntime l2Runtime = session.<Layer2NetworkRuntime>get(modelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
            logger.debug("Computing UI graph for L2 key {} - retrieved L2 Runtime - Time {}", modelKey.getKey(), s.elapsed(TimeUnit.MILLISECONDS));
            // Before the persistence program has handled this network, the runtime or its topology
            // may be absent. In that case the builder is returned without computing anything.
            if (l2Runtime == null || l2Runtime.getTopology() == null) {
                logger.warn("Layer 2 Network topology graph not available yet key {}", modelKey.getKey());
                return topologyBuilder;
            }
            topology = l2Runtime.getTopology();
        } else {
            // Compute on the fly
            GraphIdentifier<ModelKey> graphIdentifier = modelKey.getObjectType() == ObjectType.VXLAN_L2_NETWORK_VALUE ? createGraphIdentifier(GraphIdentifier.GraphType.VXLAN_TOPOLOGY, Arrays.asList(modelKey)) : createGraphIdentifier(GraphIdentifier.GraphType.VLAN_TOPOLOGY, Arrays.asList(modelKey));

            AbstractComputeL2TopologyGraph compute = null;
            switch (graphIdentifier.getGraphType()) {
                case VXLAN_TOPOLOGY:
                    // The computation uses its own fresh builder, so the caller's builder receives
                    // only what is copied below.
                    compute = new ComputeVxLanTopologyGraph(graphIdentifier, session, new TopologyBuilder(DefaultGraphBuilder.newBuilder()), StoreProgramLibrary.schema, executorService);
                    break;
                case VLAN_TOPOLOGY:
                    compute = new ComputeVlanTopologyGraph(graphIdentifier, session, new TopologyBuilder(DefaultGraphBuilder.newBuilder()), StoreProgramLibrary.schema, executorService);
                    break;
                default:
                    // Both graph types set by the ternary are handled above, so this branch only
                    // guards the switch.
                    throw new IllegalArgumentException(String.format("Unsupported graphtype"));
            }

            Stopwatch stopWatch = Stopwatch.createStarted();

            logger.debug("Graph Computation identifier {} Before Topology", graphIdentifier);
            topology = compute.call().build();
            logger.info("Graph Computation identifier {} After Topology - Time Taken {}", graphIdentifier, stopWatch.elapsed(TimeUnit.MILLISECONDS));
        }

        // A topology without a graph falls through to the final warning, and its paths and context
        // are not copied either.
        Graph graph = topology.getGraph();

        GraphBuilder graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        if (graph != null) {
            logger.debug("L2 UI graph Adding nodes key {} # {}", modelKey.getKey(), graph.getNodes().size());
            for (Node node : graph.getNodes()) {
                graphBuilder.addNode(node.getId());
            }
            logger.debug("L2 UI graph Added nodes key {} # {} - time {} ", modelKey.getKey(), graph.getNodes().size(), s.elapsed(TimeUnit.MILLISECONDS));
            logger.debug("L2 UI graph Adding edges key {} # {}", modelKey.getKey(), graph.getEdges().size());
            for (Edge edge : graph.getEdges()) {
                // A bidirectional edge becomes one undirected edge. Every other direction is added
                // as a directed edge from the from node to the to node, keeping its relationship.
                if (edge.getEdgeDirection() == Edge.EdgeDirection.BI) {
                    graphBuilder.addUndirectedEdge(edge.getFromNodeId(), edge.getToNodeId(), edge.getEdgeRelationship());
                } else {
                    graphBuilder.addDirectedEdge(edge.getFromNodeId(), edge.getToNodeId(), edge.getEdgeRelationship());
                }
            }
            // The graph's ids are set after all nodes and edges have been added.
            graphBuilder.setIds(graph.getIds());
            logger.debug("L2 UI graph Adding paths key {} # {}", modelKey.getKey(), topology.getPaths().size());
            // Paths are copied one by one into the caller's builder, followed by the context when
            // the topology has one.
            for (Path path : topology.getPaths()) {
                topologyBuilder.addPath(path);
            }

            TopologyContext context = topology.getContext();
            if (context == null) {
                logger.warn("No context node in topology");
            } else {
                topologyBuilder.setContext(context);
            }
            logger.info("Compution completed for UI graph for L2 key {} - {}", modelKey.getKey(), s.elapsed(TimeUnit.MILLISECONDS));
            return topologyBuilder;
        }
        logger.warn("Layer 2 Network Runtime Graph not available yet key {}", modelKey.getKey());
        return topologyBuilder;
    }

    /**
     * Builds an identifier of the given graph type whose objects of interest are the keys. Here it
     * is always called with the single key being displayed.
     */
    private GraphIdentifier<ModelKey> createGraphIdentifier(GraphIdentifier.GraphType graphType, List<ModelKey> keys) {
        GraphIdentifier<ModelKey> gi = new GraphIdentifier<>();
        gi.setGraphType(graphType);
        gi.setObjectsOfInterest(keys);
        return gi;
    }
}
