/*
 * Builds topology graphs by chaining asynchronous steps. Traversal futures from process feed
 * filter, group and addNodes, and each step maps a List<ModelVertex> future on the execution
 * context wrapped around the supplied executor. As a side effect, each step writes nodes and edges
 * into the graphBuilder shared through the TopologyBuilder. Subclasses implement call, compose
 * these futures from a starting ModelKey, and block on the last one with awaitDone. The
 * constructor needs a non-null GraphIdentifier with at least one object of interest, though it
 * does not keep the identifier.
 */
package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programlibrary.GraphProgramHelper;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public abstract class ComputeTopologyBase<T> implements Callable<T> {
    public final  Logger logger = LoggerFactory.getLogger(this.getClass());

    protected final TopologyBuilder topologyBuilder;
    protected final GraphBuilder graphBuilder;
    protected final Schema schema;
    protected final ModelGraph modelGraph;
    protected final GraphProgramHelper graphHelper;
    protected final IReadSession session;
    protected final ExecutorService executor;
    /**
     * Akka execution context over the caller's executor; every future and mapper created here runs
     * on it, so all traversal and graph-writing work happens on that executor's threads rather
     * than the caller's.
     */
    protected final ExecutionContext ec;

    public ComputeTopologyBase(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session, TopologyBuilder topologyBuilder,
                               Schema schema, ListeningExecutorService executor) {
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 1, "1 object of interest");
        this.topologyBuilder = topologyBuilder;
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.session = session;
        this.schema = schema;
        // The model graph over the session and schema is what every PathProcessorBuilder in this
        // class traverses.
        this.modelGraph = new ModelGraph(session, schema);
        // graphHelper runs built processors and records what they reach into graphBuilder.
        this.graphHelper = new GraphProgramHelper(session, new EntityUtils());
        this.executor = executor;
        this.ec = ExecutionContexts.fromExecutor(executor);
    }

    // Filter helper functions

    protected Predicate<ModelVertex> subTypePredicate(final ObjectType type) {
        // Matches a vertex when the given type is among its entity's sub-types; vertices whose raw
        // element is null are rejected.
        return new Predicate<ModelVertex>() {
            @Override
            public boolean apply(@Nullable ModelVertex input) {
                IEntity entity = (IEntity) input.getRawElement();
                return entity != null && entity.getSubTypesEnum().contains(type);
            }
        };
    }

    protected Predicate<ModelVertex> objectTypePredicate(final ObjectType type) {
        // Matches on the object type number stored in the entity's model key, compared with the
        // protobuf number of the given ObjectType.
        return new Predicate<ModelVertex>() {
            @Override
            public boolean apply(@Nullable ModelVertex input) {
                IEntity entity = (IEntity) input.getRawElement();
                return entity != null && entity.getModelKey().getObjectType() == type.getNumber();
            }
        };
    }

    /**
     * Filter elements with a predicate
     */
    protected Future<List<ModelVertex>> filter(Future<List<ModelVertex>> verticesFuture,
                                               final Predicate<ModelVertex> predicate) {
        // Keeps matching vertices in their input order and leaves the graph untouched.
        return verticesFuture.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(List<ModelVertex> parameter) {
                List<ModelVertex> out = new ArrayList<>();
                for (ModelVertex vertex : parameter) {
                    if (predicate.apply(vertex)) {
                        out.add(vertex);
                    }
                }
                return out;
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> group(ModelKey id, Future<List<ModelVertex>> verticesFuture,
                                              final String groupName, final ObjectType objectType,
                                              final boolean excludeIfEmpty) {
        // Same grouping with no property bag on the container node.
        return group(id, verticesFuture, groupName, objectType, null, excludeIfEmpty);
    }

    /**
     * Group by adding a container node and linking the incoming list of vertices to it
     */
    protected Future<List<ModelVertex>> group(ModelKey id, Future<List<ModelVertex>> verticesFuture,
                                              final String groupName, final ObjectType objectType,
                                              final Map<String, Object> keyValues, final boolean excludeIfEmpty) {
        return verticesFuture.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(List<ModelVertex> parameter) {

                logger.debug("#### {} : {}", groupName, parameter.size());

                // When excludeIfEmpty is false, even an empty or null list still produces a
                // container node linked to id, just with no members.
                if (NullOrEmpty.isTrue(parameter) && excludeIfEmpty) {
                    return parameter;
                }

                DataContainer container = new DataContainer();
                container.setName(groupName);
                container.setObjectType(objectType.getNumber());
                container.setGroupNode(true);

                // The container id is the group name itself, and the same string is used both for
                // the node and for the edge below.
                String containerId = String.format(container.getName());
                Node<DataContainer> node = new Node<DataContainer>(graphBuilder.getNodeId(containerId));

                // Properties are copied one by one into a fresh bag attached to the container
                // node, so later changes to keyValues do not reach it.
                if (keyValues != null) {
                    PropertyBag propertyBag = new PropertyBag();
                    node.setPropertyBag(propertyBag);
                    for (String k : keyValues.keySet()) {
                        propertyBag.setProperty(k, keyValues.get(k));
                    }
                }

                // Members are recorded only as DataLeaf entries carrying each vertex's model key;
                // the vertices themselves are not added as graph nodes here.
                for (ModelVertex vertex : parameter) {
                    DataLeaf dataLeaf = new DataLeaf();
                    dataLeaf.setModelKey(vertex.getUnderlyingModelKey());
                    container.addMember(dataLeaf);
                }

                node.setData(container);
                graphBuilder.addNode(node);
                // The container hangs off the node keyed by id, and the input list is returned
                // unchanged so the chain can keep working with the same vertices.
                graphBuilder.addUndirectedEdge(id.getKey(), containerId);

                return parameter;
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> process(final ModelKey start, String relations, final boolean processPaths) {
        // Wraps a single traversal from start along the relations expression in a future;
        // graphHelper both returns the reached vertices and, depending on processPaths, records
        // paths into graphBuilder.
        return Futures.future(new Callable<List<ModelVertex>>() {
            @Override
            public List<ModelVertex> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(start.getKey())
                        .rel(relations)
                        .build();
                return graphHelper.process(processor, graphBuilder, processPaths);
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> process(Future<List<ModelVertex>> verticesFuture, final String relations,
                                                final boolean processPaths) {
        // Runs one traversal per input vertex, in sequence, inside a single mapper on ec.
        return verticesFuture.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(List<ModelVertex> parameter) {
                Map<String, ModelVertex> map = new HashMap<>();
                for (ModelVertex vertex : parameter) {
                    Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                            .start(vertex.getUnderlyingModelKey())
                            .rel(relations)
                            .build();
                    List<ModelVertex> out = graphHelper.process(processor, graphBuilder, processPaths);
                    for (ModelVertex outV : out) {
                        // Results are keyed by underlying model key, so a vertex reached from
                        // several starts appears once; for example, if A and B both reach C, C is
                        // kept once, as the last instance seen. The output follows HashMap order,
                        // not input order.
                        map.put(outV.getUnderlyingModelKey(), outV);
                    }
                }
                return FluentIterable.from(map.values()).toList();
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> addNodes(Future<List<ModelVertex>> v1, Future<List<ModelVertex>> v2) {
        // zip completes only when both futures succeed, and a failure in either fails the result.
        Future<Tuple2<List<ModelVertex>,List<ModelVertex>>> future = v1.zip(v2);
        return future.map(new Mapper<Tuple2<List<ModelVertex>, List<ModelVertex>>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(Tuple2<List<ModelVertex>, List<ModelVertex>> parameter) {
                // Links every pair across the two lists; for example, 2 vertices in v1 and 3 in v2
                // add 6 edges. If either list is empty, nothing is added. The second list is
                // returned so the chain continues from v2's side.
                for (ModelVertex m1 : parameter._1) {
                    for (ModelVertex m2 : parameter._2) {
                        graphBuilder.addNode(m1.getUnderlyingModelKey());
                        graphBuilder.addNode(m2.getUnderlyingModelKey());
                        graphBuilder.addUndirectedEdge(m1.getUnderlyingModelKey(), m2.getUnderlyingModelKey());
                    }
                }
                return parameter._2;
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> addNodes(ModelKey id, Future<List<ModelVertex>> verticesFuture,
                                                 final PropertyBag propertyBag) {
        return verticesFuture.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(List<ModelVertex> parameter) {
                // Each vertex gets the same property bag (null from the short overload) and an
                // edge from id's key; the node for id itself is not added here.
                if (parameter.size() > 0) {
                    for (ModelVertex modelVertex : parameter) {
                        graphBuilder.addNode(modelVertex.getUnderlyingModelKey(), propertyBag);
                        graphBuilder.addUndirectedEdge(id.getKey(), modelVertex.getUnderlyingModelKey());
                    }
                }
                return parameter;
            }
        }, ec);
    }

    protected Future<List<ModelVertex>> addNodes(ModelKey id, Future<List<ModelVertex>> verticesFuture) {
        // Same as above with no property bag on the added nodes.
        return addNodes(id, verticesFuture, null);
    }

    // Execution helper functions

    protected <X> X awaitDone(Future<X> future, long durationInSecs) {
        // Blocks the calling thread; a timeout or a failure in any upstream step surfaces here.
        X result = null;
        try {
            // Waits at most durationInSecs seconds
            result = Await.result(future, Duration.create(durationInSecs, TimeUnit.SECONDS));
        } catch (Exception ex) {
            logger.error("Error occurred in computation", ex);
            // RuntimeExceptions are rethrown as they are; checked ones, including the timeout, are
            // wrapped in a RuntimeException after being logged.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
        return result;
    }
}
