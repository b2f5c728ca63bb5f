/*
 * Builds an undirected graph with one node per L2 bridge, joining bridges that reference the same
 * bridged-VLAN layer-2 network.
 */
package com.pelvanix.programs.layer2;

import com.pelvanix.model.core.L2Bridge;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L2BridgeGraphBuilder {

	public final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Builds a graph with one node per L2 bridge, connecting bridges that share a bridged VLAN
	 * L2 network.
	 */
	public Graph build(Iterable<L2Bridge> vlanBridges) {

		DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();

		try {
			// The map holds the bridges already seen for each network reference. Each new bridge
			// gets an edge to every earlier one, so k bridges on one network form a clique of
			// k(k-1)/2 edges; three bridges give three edges.
			Map<Reference, List<Node<L2Bridge>>> l2ToBridgeListMap = new HashMap<>();
			for (L2Bridge l2Bridge : vlanBridges) {
				Node<L2Bridge> node = graphBuilder.createNode(l2Bridge.getModelKey().getKey(), null);
				graphBuilder.addNode(node);

				for (Reference l2networkRef : l2Bridge.getBridgedVlanL2NetworkRefs()) {
					if (l2ToBridgeListMap.containsKey(l2networkRef)) {
						for (Node<L2Bridge> oldNode : l2ToBridgeListMap.get(l2networkRef)) {
							graphBuilder.addUndirectedEdge(l2Bridge.getModelKey().getKey(), oldNode.getId());
						}
						l2ToBridgeListMap.get(l2networkRef).add(node);
					} else {
						List<Node<L2Bridge>> vlanBridgeNodeList = new ArrayList<>();
						vlanBridgeNodeList.add(node);
						l2ToBridgeListMap.put(l2networkRef, vlanBridgeNodeList);
					}
				}

			}

		} catch (Exception e) {
			// An exception stops further nodes and edges, but the partial graph is still built and
			// returned.
			logger.error("Failure while creating L2Bridge graph for {}", vlanBridges, e);
		}
		return graphBuilder.build();
	}

}
