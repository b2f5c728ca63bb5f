/*
 * Builds a topology graph without fetching entities. Each node's payload is a DataLeaf or a
 * caller-supplied DataComponent, and only its name is resolved asynchronously from the session's
 * config store. Each resolution's callback sets the name on the payload and goes into the
 * inherited futures queue, so build waits for the names. Domain ids are mapped to compact
 * sequential ids by a MapNodeIdProvider owned by this builder. Node creation and the overridden
 * edge methods translate both ends through that mapping, so edges match the ids of nodes added by
 * domain id.
 */
package com.pelvanix.programlibrary.graphbuilders;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.system.DataComponent;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.INodeIdProvider;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * Topology graph builder that only resolves the names of the node payloads.
 * It does not transform the entries to actual ui objects.
 */
public class TopologyLiteGraphBuilder extends TopologyGraphBuilder {
	/**
	 * The mapping belongs to this builder. The first domain id it sees becomes "0", the next "1".
	 */
	private final INodeIdProvider idProvider = new MapNodeIdProvider();

	public TopologyLiteGraphBuilder(ExecutorService executor, TopologySpec topologySpec, IReadSession session, DataModel dataModel, MetricStore metricStore) throws Exception {
		super(executor, topologySpec, session, dataModel, metricStore);
	}

	@Override
	public TopologyLiteGraphBuilder addNode(String id) {
		return addNode(id, null);
	}

	@Override
	public TopologyLiteGraphBuilder  addNode(String id, PropertyBag propertyBag) {
		// For example, addNode("a") and then addNode("b") give node ids "0" and "1". The DataLeaf
		// keeps the domain id as its model key, so the name lookup uses "a", not "0".
		String nodeId = idProvider.getNodeId(id);
		logger.debug("Adding Node domain id {} id {}",id, nodeId);
		Node<DataLeaf> node = new Node<>(nodeId);
		node.setData(new DataLeaf());
		node.getData().setModelKey(id);

		if (propertyBag != null) {
			node.setPropertyBag(propertyBag);
		}
		graphBuilder.addNode(node);
		resolveName(node.getData());
		return this;
	}

	@Override
	public TopologyGraphBuilder addUndirectedEdge(String fromId, String toId) {
		// getNodeId also assigns ids. An edge added before its nodes gives them their ids, and a
		// later addNode reuses them: addDirectedEdge("x","y") on a fresh builder maps x to "0" and
		// y to "1".
		logger.debug("Adding Edge from domain id {} id {} to domain id {} id {}",fromId, idProvider.getNodeId(fromId), toId, idProvider.getNodeId(toId));
		graphBuilder.addUndirectedEdge(idProvider.getNodeId(fromId), idProvider.getNodeId(toId));
		return this;
	}

	@Override
	public TopologyGraphBuilder addDirectedEdge(String fromId, String toId) {
		logger.debug("Adding Edge from domain id {} id {} to domain id {} id {}",fromId, idProvider.getNodeId(fromId), toId, idProvider.getNodeId(toId));
		graphBuilder.addDirectedEdge(idProvider.getNodeId(fromId), idProvider.getNodeId(toId));
		return this;
	}

	@Override
	public GraphBuilder addDirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
		logger.debug("Adding Edge from domain id {} id {} to domain id {} id {}",fromId, idProvider.getNodeId(fromId), toId, idProvider.getNodeId(toId));
		graphBuilder.addDirectedEdge(idProvider.getNodeId(fromId), idProvider.getNodeId(toId), propertyBag);
		return this;
	}

	@Override
	public GraphBuilder addUndirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
		graphBuilder.addUndirectedEdge(idProvider.getNodeId(fromId), idProvider.getNodeId(toId), propertyBag);
		return this;
	}

	@Override
	public TopologyGraphBuilder addDirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship) {
		logger.debug("Adding Edge from domain id {} id {} to domain id {} id {}",fromId, idProvider.getNodeId(fromId), toId, idProvider.getNodeId(toId));
		graphBuilder.addDirectedEdge(idProvider.getNodeId(fromId), idProvider.getNodeId(toId), relationship);
		return this;
	}

	/**
	 * Pre condition topology spec expects payloads of type DataComponent
	 * @param node the node with payload of type DataComponent.
	 * @return this builder
	 */
	@Override
	public TopologyLiteGraphBuilder addNode(Node node) {
		// The node's id is used as given and is not passed through the id provider.
		Preconditions.checkNotNull(node, "node ");
		Preconditions.checkNotNull(node.getId(), "node id");
		Preconditions.checkNotNull(node.getData(), "component ");
		Object obj = node.getData();

		Preconditions.checkArgument(DataComponent.class.isAssignableFrom(obj.getClass()),
				"payload of type DataComponent is required");
		graphBuilder.addNode(node);
		DataComponent component = (DataComponent)obj;
        // A container's own name is resolved only when it is missing and a model key is present.
        // Its nested members are resolved only when the spec asks for it. A non-container is
        // always resolved, even if it already has a name.
        if (component.isContainer()) {
            if (component.getName() == null && component.getModelKey() != null) {
                resolveName(component);
            }
            if (topologySpec.resolveContainerMemberNames) {
                Set<DataComponent> subComponents = ((DataContainer) component).computeNestedMembers();
                for (DataComponent subComp : subComponents) {
                    resolveName(subComp);
                }
            }
        } else {
            resolveName(component);
        }
		return this;
	}



	/**
	 * Looks up the name as of the session's init time. The callback runs on the executor and sets
	 * whatever name the lookup returns, null included. If the lookup fails, the name is left
	 * unchanged and build still completes.
	 */
	private void resolveName(final DataComponent data) {
		ListenableFuture<String> nameFuture = ConfigStoreUtils.retrieveNameAsync(
				session.getConfigStore()
				, ModelKey.create(data.getModelKey())
				, session.getSessionInitTime());
		listenableFutures.add(Futures.transform(nameFuture, new Function<String, Void>() {
			@Nullable
			@Override
			public Void apply(@Nullable String input) {
				data.setName(input);
				return null;
			}
		}, executor));
	}

	@Override
	public String getNodeId(String domainId) {
		// Returns the compact id and assigns the next one the first time a domain id is seen.
		return idProvider.getNodeId(domainId);
	}
}
