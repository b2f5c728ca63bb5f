/*
 * A Callable that fills a TopologyBuilder's graph builder from the customer's layer 3 network
 * runtime. It loads the prune configuration once from the classpath and takes the first L3 runtime
 * entity. It seeds the builder with that graph's ids and builds a display graph through
 * Layer3UIGraphBuilder using the customer's prune settings. It then copies the graph's nodes and
 * edges into the builder. The same TopologyBuilder is returned whether or not a graph was found,
 * and it is left unchanged when none exists.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.PruneL3NetworkCollection;
import com.pelvanix.programs.PruneL3NetworksConfig;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ComputeLayer3Topology implements Callable<TopologyBuilder> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final static String LAYER3_NETWORKS_PRUNE_CONF_LOCATION = "/l3-networks.txt";
    private final GraphBuilder graphBuilder;
    private final TopologyBuilder topologyBuilder;
    private final IReadSession session;

    /**
     * A static field shared by all instances, so a successful parse is reused by later calls. It
     * stays null after a failed parse, which makes the next call try again.
     */
    private static PruneL3NetworkCollection pruneConfig;
    private final SessionUtils sessionUtils;

    public ComputeLayer3Topology(IReadSession session,
                                 TopologyBuilder topologyBuilder) {
        this.topologyBuilder = topologyBuilder;
        // The graph builder belongs to the topology builder, so nodes and edges added here end up
        // in the builder that call returns.
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        this.initPruneConfig();

        // The customer comes from the topology spec, not from the session.
        int customerId = this.graphBuilder.getTopologySpec().customerId;
        logger.info("Computing L3 graph for customer Id {}", customerId);

        Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, ObjectType.L3_NETWORK,
                BaseCoreEntity.PropertyName._runtime.name()).get();

        Iterable<IEntity> it = sessionUtils.getEntities(modelKeys,
                BaseCoreEntity.PropertyName._runtime.name()).get();
        Iterator<IEntity> l3Graphs = it.iterator();

        // Only the first runtime entity is used, and any others are ignored.
        if (l3Graphs.hasNext()) {
            Layer3NetworkRuntime l3Graph = (Layer3NetworkRuntime) l3Graphs.next();
            logger.info("Computing L3 graph {}", l3Graph.getName());

            // set pre-defined ids
            graphBuilder.setIds(l3Graph.getGraph().getIds());

            Layer3UIGraphBuilder layer3UIGraphBuilder = new Layer3UIGraphBuilder(session);
            // A null prune config is passed when no customer entry matches or the file failed to
            // parse.
            Graph graph = layer3UIGraphBuilder.computeGraph(l3Graph,
                    this.getCustomerL3PruneConfig(l3Graph.getModelKey().getCustomerId()));
            this.convertToTopologyGraph(graphBuilder, graph);
            logger.info("No of nodes {}", graph.getNodes().size());
            logger.info("No of edges {}", graph.getEdges().size());
        } else {
            logger.error("No L3 graph found for computing L3 topology");
        }

        return this.topologyBuilder;
    }

    /**
     * Nodes are added before edges, so every endpoint id is already registered when its edge is
     * added. Only node ids and the edge endpoints, relationship and direction are carried over.
     */
    private void convertToTopologyGraph(GraphBuilder topologyGraphBuilder, Graph graph) {
        for (Node node : graph.getNodes()) {
            String id = node.getId();
            topologyGraphBuilder.addNode(id);
        }

        for (Edge edge : graph.getEdges()) {
            topologyGraphBuilder.addEdge(edge.getFromNodeId(), edge.getToNodeId(), edge.getEdgeRelationship(),
                    edge.getEdgeDirection());
        }
    }

    /**
     * A parse failure is only logged. pruneConfig stays null, and getCustomerL3PruneConfig then
     * returns null for every customer.
     */
    private void initPruneConfig() {
        if (pruneConfig == null) {
            try {
                pruneConfig = CommonUtils.parse(new ClassPathResource(LAYER3_NETWORKS_PRUNE_CONF_LOCATION),
                        PruneL3NetworkCollection.newBuilder());
            } catch (Exception ex) {
                logger.error("Failed to parse prune config file {}", LAYER3_NETWORKS_PRUNE_CONF_LOCATION);
            }
        }
    }

    /**
     * Returns the first consumer spec whose customer id matches. It returns null when nothing
     * matches or the config is not loaded; for example, specs for customers 7 and 9 give null for
     * customer 8.
     */
    private PruneL3NetworksConfig getCustomerL3PruneConfig(int customerId) {
        if (pruneConfig != null) {
            for (PruneL3NetworksConfig config : pruneConfig.getConsumerSpecList()) {
                if (config.getCustomerId() == customerId) {
                    logger.info("Found config to prune l3 networks for customerId {}", customerId);
                    return config;
                }
            }
        }

        return null;
    }
}
