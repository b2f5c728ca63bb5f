/*
 * Abstract base for topology computations run as Callable tasks; subclasses implement call() and
 * produce a TopologyBuilder. From one read session, schema and TopologyBuilder, its constructor
 * builds the helpers subclasses share: a ModelGraph, path and router function objects, entity and
 * session utilities, and a SearchUtils over the config store's ES client.
 */
package com.pelvanix.programs.topology;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.programlibrary.GraphProgramHelper;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for topology computations that return a {@link TopologyBuilder}.
 */
public abstract class BaseComputeTopology implements Callable<TopologyBuilder> {

    /**
     * getClass() names the logger after the concrete subclass; the same logger is handed to
     * PathFunctions and DistributedRouterFunctions.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final GraphBuilder graphBuilder;
    protected final TopologyBuilder topologyBuilder;
    protected final EntityUtils entityUtils;
    protected final ModelGraph modelGraph;
    protected final IReadSession session;
    protected final GraphProgramHelper graphProgramHelper;
    protected final EdgeRouterFunctions edgeRouterFunctions;
    protected final DistributedRouterFunctions distributedRouterFunctions;
    protected final PathFunctions pathFunctions;
    protected final ListeningExecutorService executor;
    protected final SearchUtils searchUtils;
    protected final IModelEntitySource entitySource;
    protected final VmwareUtils vmwareUtils;
    protected final SessionUtils sessionUtils;

    protected BaseComputeTopology(IReadSession session, TopologyBuilder topologyBuilder, Schema schema, ListeningExecutorService executor) {
        this.topologyBuilder = topologyBuilder;
        // The graph builder comes from the supplied TopologyBuilder, so PathFunctions receives the
        // builder owned by topologyBuilder.
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.entityUtils = new EntityUtils();
        this.session = session;
        this.modelGraph = new ModelGraph(session, schema);
        this.graphProgramHelper = new GraphProgramHelper(session, entityUtils);
        // Order matters: modelGraph must exist before the three function objects, and
        // pathFunctions before distributedRouterFunctions, because each receives an earlier field
        // and would otherwise get null.
        this.pathFunctions = new PathFunctions(modelGraph, graphBuilder, logger);
        this.edgeRouterFunctions = new EdgeRouterFunctions(entityUtils, modelGraph);
        this.distributedRouterFunctions = new DistributedRouterFunctions(entityUtils, modelGraph, pathFunctions, logger);
        this.executor = executor;
        this.entitySource = new SessionBackedEntitySource(session);
        this.vmwareUtils = new VmwareUtils(session);
        this.sessionUtils = new SessionUtils(session);
        ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
        DataModel dataModel;
        try {
            // A failure loading the data model is logged and rethrown as RuntimeException, so
            // construction fails instead of leaving searchUtils unset.
            dataModel = DataModelFactory.createFromResources();
        } catch (Exception e) {
            logger.error("Error instantiating BaseComputeTopology", e);
            throw new RuntimeException(e);
        }
        this.searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient, false);
    }

}
