/*
 * Computes a VLAN or VXLAN L2 topology graph for one key message and persists it on the network's
 * runtime entity in the config store. execute parses the key and maps its object type to a graph
 * type through getGraphType. It builds a GraphIdentifier with createGraphIdentifier, loads the
 * canonical Layer2Network through a temporary read session, and runs the matching compute class.
 * It then stores the resulting Topology. Only networks with more than VNIC_COUNT_THRESHOLD vNICs
 * get a persisted graph, and ComputeL2Graph reads that stored runtime for the same large networks.
 * execute returns an absent Optional on every path that does not throw, so its only effect is the
 * stored entity.
 */
package com.pelvanix.programs.graph.persistence;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer2NetworkRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanLayer2NetworkRuntime;
import com.pelvanix.model.core.VxlanLayer2NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Topology;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programlibrary.AbstractComputeL2TopologyGraph;
import com.pelvanix.programlibrary.ComputeVlanTopologyGraph;
import com.pelvanix.programlibrary.ComputeVxLanTopologyGraph;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class GraphComputationProgram extends BaseSDMProcessor {

    /**
     * Networks at or below this vNIC count are skipped: 50 vNICs returns early, while 51 gets a
     * persisted graph. ComputeL2Graph uses the literal 50 for the same split, so the two values
     * must change together.
     */
    public static final int VNIC_COUNT_THRESHOLD = 50;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Graph Computation Message Type {}", inputSDM.getType());
        // Exactly one payload is accepted, since only index 0 is read below. Zero or several
        // payloads are logged and dropped with an absent result.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        ByteString payload = inputSDM.getPayloads(0);
        try {

            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey modelKey = ModelKey.create(keyMessage.getKey());
            // The customer id is needed later by the store call, which writes under that customer.
            int customerId = modelKey.getCustomerId();
            // get key and compute graph
            logger.debug("Processing Graph Computation message key {} ts {}", modelKey.getKey(), keyMessage.getTimeinstant());
            // A key whose object type is not a VXLAN or VLAN L2 network maps to null, and
            // processing ends quietly with an absent result.
            GraphIdentifier.GraphType graphType = getGraphType(ObjectType.valueOf(modelKey.getObjectType()));
            if (graphType == null) {
                return Optional.absent();
            }
            GraphIdentifier<ModelKey> graphIdentifier = createGraphIdentifier(graphType, Arrays.asList(modelKey));
            logger.info("Graph Computation identifier {}", graphIdentifier);

            long time = Clock.instance().getCurrentTimeMillis();

            IReadSession session = SessionFactory.getInstance().getReadSessionTemporary(new EntitySource(time, configStore));
            DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();

            // The canonical property of the keyed entity is read here. Its vNIC list decides below
            // whether a graph is persisted at all.
            Layer2Network layer2Network = session.<Layer2Network>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (layer2Network == null) {
                logger.error("No Layer2 network for {}", modelKey);
                return Optional.absent();
            }
            if (layer2Network.getVnics().size() <= VNIC_COUNT_THRESHOLD) {
                //Do not persist topology graph for small L2 networks
                logger.info("Not persisting topology graph for l2 {}", layer2Network.getModelKey());
                return Optional.absent();
            }


            AbstractComputeL2TopologyGraph compute = null;
            // The existing runtime entity is loaded so the new topology replaces fields on it.
            // When none exists, the switch creates a blank runtime of the subclass that matches
            // the graph type.
            Layer2NetworkRuntime runtime = session.<Layer2NetworkRuntime>get(layer2Network.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
            switch (graphType) {
                case VXLAN_TOPOLOGY:
                    compute = new ComputeVxLanTopologyGraph(graphIdentifier, session, new TopologyBuilder(graphBuilder), StoreProgramLibrary.schema, executor);
                    if (runtime == null) {
                        runtime = new VxlanLayer2NetworkRuntime();
                    }
                    break;
                case VLAN_TOPOLOGY:
                    compute = new ComputeVlanTopologyGraph(graphIdentifier, session, new TopologyBuilder(graphBuilder), StoreProgramLibrary.schema, executor);
                    if (runtime == null) {
                        runtime = new VlanLayer2NetworkRuntime();
                    }
                    break;
                default:
                    // getGraphType only yields the two types handled above, so this fires only if
                    // a new graph type is mapped there without a matching compute class here.
                    throw new IllegalArgumentException(String.format("Unsupported graph [%s]", graphType));
            }

            // This stopwatch times only the graph computation, which is logged in milliseconds.
            Stopwatch stopWatch = Stopwatch.createStarted();

            logger.debug("Graph Computation identifier {} Before Topology", graphIdentifier);
            // call() returns a builder, and build() turns it into the Topology written to the
            // runtime.
            Topology topology = compute.call().build();
            logger.debug("Graph Computation identifier {} After Topology - Time Taken {}", graphIdentifier, stopWatch.elapsed(TimeUnit.MILLISECONDS));


            // The runtime receives the new topology plus the network's name, GUID and a canonical
            // reference back to it. It is then stored under the runtime property with a fresh
            // timestamp, which is where ComputeL2Graph reads it for large networks.
            runtime.setTopology(topology);
            runtime.setName(layer2Network.getName());
            runtime.setObjectGuid(layer2Network.getObjectGuid());
            runtime.setLayer2Network(Reference.createCanonicalRef(layer2Network));
            // Resetting and restarting the same stopwatch makes the next log report only the store
            // time.
            stopWatch.reset().start();
            logger.debug("Graph Computation identifier {} Before Store", graphIdentifier);
            ConfigStoreUtils.store(customerId, configStore, (IEntity) runtime, BaseCoreEntity.PropertyName._runtime.name(), Clock.instance().getCurrentTimeMillis(), true, changeEventQueue);
            logger.info("Graph Computation identifier {} After Store - Time Taken {}", graphIdentifier, stopWatch.elapsed(TimeUnit.MILLISECONDS));


        } catch (Exception e) {
            String msg = "Error in Graph Computation";
            logger.error(msg, e);
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones in a RuntimeException. A parse, read or store failure therefore reaches
            // the caller after being logged.
            throw Throwables.propagate(e);
        }
        return Optional.absent();
    }

    /**
     * Maps an L2 network object type to its graph type. Any other type is logged and yields null,
     * which execute treats as nothing to do.
     */
    private GraphIdentifier.GraphType getGraphType(ObjectType objectType) {
        GraphIdentifier.GraphType graphType;
        switch (objectType) {
            case VXLAN_L2_NETWORK:
                graphType = GraphIdentifier.GraphType.VXLAN_TOPOLOGY;
                break;
            case VLAN_L2_NETWORK:
                graphType = GraphIdentifier.GraphType.VLAN_TOPOLOGY;
                break;
            default:
                logger.error(String.format("Unsupported object type [%s] for graph computation", objectType));
                graphType = null;
        }

        return graphType;
    }


    /**
     * Builds an identifier of the given graph type with the keys as its objects of interest. Every
     * caller here passes a single-key list.
     */
    private GraphIdentifier<ModelKey> createGraphIdentifier(GraphIdentifier.GraphType graphType, List<ModelKey> keys) {
        GraphIdentifier<ModelKey> gi = new GraphIdentifier<>();
        gi.setGraphType(graphType);
        gi.setObjectsOfInterest(keys);
        return gi;
    }
}
