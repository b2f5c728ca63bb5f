/*
 * Adds a cloud subnet to a layer-3 graph as one node and links it to the VRF of its cloud network.
 * The node carries a canonical reference to the subnet and its CIDR as its only network address.
 * It is added before the network is looked up, so a subnet whose network cannot be loaded stays in
 * the graph without edges.
 */
package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudSubnet;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.graph.Node;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudL3SubnetGraphHelper implements ILayer3GraphHelper {

	private static final Logger logger = LoggerFactory.getLogger(CloudL3SubnetGraphHelper.class.getName());

	public CloudL3SubnetGraphHelper() {
	}

	@Override
	public void build(
			final IReadSession session,
			final DefaultGraphBuilder graphBuilder,
			final IEntity subnet) throws Exception {

		// Any entity that is not a CloudSubnet fails here with a ClassCastException.
		final CloudSubnet cloudSubnet = (CloudSubnet) subnet;

		// The node id is the subnet's model key string, the same key used below as the edge
		// endpoint.
		Node<L3L2NetworkNode> node = graphBuilder.createNode(subnet.getModelKey().getKey(), null);
		L3L2NetworkNode l2Node = new L3L2NetworkNode();
		l2Node.setKey(node.getId());
		l2Node.setLayer2Network(Reference.createCanonicalRef(subnet));
		Set<IpAddress> networkAddresses = new HashSet<>();
		networkAddresses.add(cloudSubnet.getCidr());
		l2Node.setNetworkAddresses(networkAddresses);
		node.setData(l2Node);
		graphBuilder.addNode(node);

		// Connect the cloud subnet with its cloud network's VRF in both directions
		final Reference cloudNet = cloudSubnet.getCloudNetwork();
		final CloudNetwork cloudNetwork = (CloudNetwork) session
				.get(cloudNet.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		// Returning here leaves the subnet node in the graph, unconnected.
		if (cloudNetwork == null) {
			logger.warn("Could not fetch Cloud Network {} for subnet {}, skipping from L3 Graph",
					cloudNet.getModelKey().getKey(), subnet.getModelKey().getKey());
			return;
		}

		// The VRF end of the edges is identified by the VRF's model key string.
		final String cloudVRFMk = cloudNetwork.getVrf().getModelKey().getKey();
		final String subnetKey = subnet.getModelKey().getKey();
		// Two directed edges make the link usable in both directions.
		graphBuilder.addDirectedEdge(cloudVRFMk, subnetKey);
		graphBuilder.addDirectedEdge(subnetKey, cloudVRFMk);
	}
}
