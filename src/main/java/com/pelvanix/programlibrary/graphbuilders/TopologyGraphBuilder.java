/*
 * Builds a graph where each node added by id is put into a DefaultGraphBuilder at once, while its
 * canonical entity is fetched asynchronously from a read session. A transform running on the
 * supplied executor later sets the node's data, either to a list view or to an "Unknown"
 * placeholder. Each pending transform goes into a shared queue, and build waits on the whole queue
 * before returning the graph. Edge and lookup calls are forwarded to the DefaultGraphBuilder with
 * node ids equal to domain ids. The spec's objects of interest decide which views carry events.
 */
package com.pelvanix.programlibrary.graphbuilders;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.UnknownEntityUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.view.ViewDefinitionType;
import com.pelvanix.programlibrary.TransformFunctionLibrary;
import com.pelvanix.programlibrary.views.denorm.EntityViewCreator;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a graph of canonical model entities. Each added node's entity is fetched
 * asynchronously from the session and, if requested by the topology spec, transformed
 * into a list view (with events for the objects of interest).
 */
public class TopologyGraphBuilder implements GraphBuilder {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final ExecutorService executor;
	protected final TopologySpec topologySpec;
	protected final DefaultGraphBuilder graphBuilder;
	protected final IReadSession session;
	protected final IModelEntitySource entitySource;
	protected final DataModel dataModel;
	protected final EntityViewCreator viewCreator;
	/**
	 * Pending per-node transform futures that build waits on. The subclass adds its
	 * name-resolution futures here too, so the queue is concurrent.
	 */
	protected Queue<ListenableFuture<Void>> listenableFutures = new ConcurrentLinkedQueue<>();
	/**
	 * Model keys whose views include events. The set is empty when the spec has no graph
	 * identifier or that identifier lists no objects of interest.
	 */
	protected final Set<ModelKey> keysForEvents;

    /**
     * Opens a temporary read session from the given entity source. Its view creator uses the
     * entity source's config store, not the session's.
     */
    @Deprecated
    public TopologyGraphBuilder(ExecutorService executor, TopologySpec topologySpec, IModelEntitySource entitySource, DataModel dataModel, MetricStore metricStore) throws Exception {
        this.executor = executor;
        this.entitySource = entitySource;
        this.graphBuilder = DefaultGraphBuilder.newBuilder();
        this.topologySpec = topologySpec;
        this.dataModel = dataModel;

        if (topologySpec.graphIdentifier != null) {
            keysForEvents = new HashSet<>(CollectionUtils.emptyIfNull(topologySpec.graphIdentifier.getObjectsOfInterest()));
        } else {
            keysForEvents = new HashSet<>();
        }

        viewCreator = new EntityViewCreator(entitySource.getConfigStore(), dataModel, ViewDefinitionType.LEAN,
                PelvanixExecutors.instance().getFixedSizeExecutor("view-def-exec"));

        this.session = SessionFactory.getInstance().getReadSessionTemporary(entitySource);
    }

	/**
	 * Takes an existing session and wraps it in a SessionBackedEntitySource, so entity reads and
	 * session reads go to the same session.
	 */
	public TopologyGraphBuilder(ExecutorService executor, TopologySpec topologySpec, IReadSession session, DataModel dataModel, MetricStore metricStore) throws Exception {
        this.executor = executor;
        this.session = session;
        this.graphBuilder = DefaultGraphBuilder.newBuilder();
        this.topologySpec = topologySpec;
        this.dataModel = dataModel;

        if (topologySpec.graphIdentifier != null) {
            keysForEvents = new HashSet<>(CollectionUtils.emptyIfNull(topologySpec.graphIdentifier.getObjectsOfInterest()));
        } else {
			keysForEvents = new HashSet<>();
        }

        // The view creator builds LEAN views and runs on a fixed-size executor that
        // PelvanixExecutors looks up by the name "view-def-exec".
        viewCreator = new EntityViewCreator(session.getConfigStore(), dataModel, ViewDefinitionType.LEAN,
                PelvanixExecutors.instance().getFixedSizeExecutor("view-def-exec"));

        this.entitySource = new SessionBackedEntitySource(this.session);
    }

    public IReadSession getSession() {
        return session;
    }

	@Override
	public TopologyGraphBuilder addNode(String id) {
		addNode(id, null);
		return this;
	}

	@Override
	public TopologyGraphBuilder addNode(String id, PropertyBag propertyBag) {
		// Checked exceptions from creating the key or starting the fetch are wrapped unchecked, so
		// the fluent interface throws nothing checked. The returned future is ignored here.
		try {
			addNodeAsync(ModelKey.create(id), propertyBag);
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ListenableFuture<IEntity> addNodeAsync(final ModelKey modelKey, PropertyBag propertyBag) throws Exception {
		logger.info("modelKey={}, propertyBag={}", modelKey, propertyBag);

        // Only the _canonical property of the entity is requested.
        ListenableFuture<IEntity> entityListenableFuture =  session.get(modelKey,
                BaseCoreEntity.PropertyName._canonical.name());
		// The node is created and added before the fetch completes. Edges can reference it right
		// away, and getNode returns it even though its data has not been set yet.
		final Node node = graphBuilder.createNode(modelKey.getKey(), propertyBag);
		graphBuilder.addNode(node);
		// The function runs on the executor only if the fetch succeeds. On a failed fetch this
		// method never sets the node's data, and build still completes because it uses
		// successfulAsList.
		listenableFutures.add(Futures.transform(entityListenableFuture, new Function<IEntity, Void>() {
			@Nullable
			@Override
			public Void apply(@Nullable IEntity input) {
                long time = CommonUtils.perfLog(logger, String.format("START: modelKey=%s", modelKey), 0L);
				// A missing entity always gets the placeholder view, whether or not
				// transformToListView is set.
				if (input == null) {
					String msg = String.format("Object not found in the store %s", modelKey.getKey());
					logger.error(msg);
					node.setData(createUnknownEntity(modelKey));
					return null;
				}
				if (topologySpec.transformToListView) {

                    ListView<PelvanixBaseUiObject> view = null;
                    try {
                        // Denormalized types go through the view creator, and get() blocks this
                        // executor thread until the view is ready. Keys of interest get events for
                        // the 86,400,000 ms before topologySpec.time (24*60*60*1000): for a time T
                        // the filter runs from T-86400000 to T.
                        if(dataModel.isDenormObject(ObjectType.valueOf(input.getModelKey().getObjectType()))) {
                            view = (ListView<PelvanixBaseUiObject>) viewCreator.createView(modelKey,
                                    entitySource.getTime(),
                                    keysForEvents.contains(modelKey)
                                            ? EntityViewCreator.EventsSpec.newEventsSpec(new TimeSeriesFilter(topologySpec.time - 24 * 60 * 60 * 1000, topologySpec.time))
                                            : EntityViewCreator.EventsSpec.noEventsSpec(),
                                    entitySource, true).get();
                        }
                        else {
                            // For other types the UI class is looked up by object type. The entity
                            // is converted to that UI object first, then to a list view, since
                            // compose applies its second function first.
                            Class<PelvanixBaseUiObject> transformClass = (Class<PelvanixBaseUiObject>) TransformFunctionLibrary.getObjectTypeUiClassMap().get(input.getModelKey().getObjectType());
                            view = (ListView<PelvanixBaseUiObject>) Functions.compose(TransformFunctionLibrary.convertToListView(entitySource, topologySpec.time, keysForEvents.contains(modelKey)),
                                            TransformFunctionLibrary.convertCanonicalObjectToUiObject(transformClass, topologySpec.customerId, entitySource))
                                            .apply(input);
                        }
                    } catch (Exception e) {
                        // The exception is only logged. view stays null, so the node's data is set
                        // to null.
                        logger.error("Caught exception while creating view for {}", modelKey, e);
                    }

					node.setData(view);
				}
				CommonUtils.perfLog(logger, String.format("END: modelKey=%s", modelKey), time);
				return null;
			}
		}, executor));

		return entityListenableFuture;
	}

	/**
	 * A list view whose config is an UnknownEntityUI named "Unknown" that carries the key string.
	 */
	public ListView<PelvanixBaseUiObject> createUnknownEntity(ModelKey modelKey) {
		logger.error("No object found for {} creating unknown entity", modelKey.getKey());
		UnknownEntityUI unknownEntity = new UnknownEntityUI();
		unknownEntity.setName("Unknown");
		unknownEntity.setModelKey(modelKey.getKey());
		ListView<PelvanixBaseUiObject> view = new ListView<>();
		view.setConfig(unknownEntity);
		return view;
	}

	@Override
	public TopologyGraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship, Edge.EdgeDirection edgeDirection) {
		// The arguments pass through in the toId, fromId order the interface declares.
		graphBuilder.addEdge(toId, fromId, edgeRelationship, edgeDirection);
		return this;
	}

	@Override
	public TopologyGraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship, Edge.EdgeDirection edgeDirection, PropertyBag propertyBag) {
		graphBuilder.addEdge(toId, fromId, edgeRelationship, edgeDirection, propertyBag);
		return this;
	}

	@Override
	public Graph build() {
		try {
			// successfulAsList waits for every queued future and turns failures into null results,
			// so one failed node does not fail the build. Only interruption or an unexpected error
			// is rethrown.
			Futures.successfulAsList(listenableFutures).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return graphBuilder.build();
	}

	@Override
	public TopologyGraphBuilder setIds(List<String> keys) {
		graphBuilder.setIds(keys);
		return this;
	}

	@Override
	public GraphBuilder addUndirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship) {
		graphBuilder.addUndirectedEdge(fromId, toId, relationship);
		return this;
	}

	@Override
	public TopologyGraphBuilder addUndirectedEdge(String fromId, String toId) {
		graphBuilder.addUndirectedEdge(fromId, toId);
		return this;
	}

	@Override
	public TopologyGraphBuilder addDirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship) {
		graphBuilder.addDirectedEdge(fromId, toId, relationship);
		return this;
	}

	@Override
	public TopologyGraphBuilder addDirectedEdge(String fromId, String toId) {
		graphBuilder.addDirectedEdge(fromId, toId);
		return this;
	}

	@Override
	public GraphBuilder addDirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
		graphBuilder.addDirectedEdge(fromId, toId, propertyBag);
		return this;
	}

	@Override
	public GraphBuilder addUndirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
		graphBuilder.addUndirectedEdge(fromId, toId, propertyBag);
		return this;
	}

	/**
	 * Adds the node directly with no fetch and no queued future, so its data is whatever the
	 * caller set.
	 */
	@Override
	public TopologyGraphBuilder addNode(Node node) {
		graphBuilder.addNode(node);
		return this;
	}

	@Override
	public PropertyBag getPropertyBag() {
		return graphBuilder.getPropertyBag();
	}

	@Override
	public TopologyGraphBuilder setPropertyBag(PropertyBag propertyBag) {
		graphBuilder.setPropertyBag(propertyBag);
		return this;
	}

	@Override
	public TopologySpec getTopologySpec() {
		return topologySpec;
	}

	@Override
	public String getNodeId(String domainId) {
		// Node ids are the domain ids themselves. The subclass replaces this with compact ids.
		return domainId;
	}

    @Override
    public boolean isNodeExist(String key) {
        return graphBuilder.isNodeExist(key);
    }

    @Override
    public Node getNode(String key) {
        return graphBuilder.getNode(key);
    }

    @Override
    public void setError(Graph.Error error) {
        graphBuilder.setError(error);
    }

    @Override
    public List<Edge> getEdges() {
        return graphBuilder.getEdges();
    }

}
