/*
 * Marks SD-WAN segments of an already built topology as flow based. getFlowBasedPath resolves the
 * VM behind each vnic endpoint, finds the Velocloud edges on a forward path, and formats a flow
 * search query for next hop nodes. runQuery executes that query at the session's init time, and
 * getNextHopNodes splits the results into source and destination lists. The results then either
 * tag graph edges (edge to edge) or whole paths (single edge) with PATH_TYPE=FLOW_BASED, adding
 * missing nodes and edges. The only state is the constructor-supplied customer id, session and
 * search utilities; the TopologyBuilder passed in is changed in place, so its paths must already
 * be computed.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VelocloudFlowBasedPathHelper {
	private final SearchUtils searchUtils;
	private final Integer customerId;
	private final IReadSession session;
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Field names read back from each result document; getNextHopNodes files a value as source or
	 * destination only when it matches one of these two strings exactly.
	 */
	private final static String SRC_NEXT_HOP_NODE = "srcSdwanEntity.nextHopNode.modelKey";
	private final static String DST_NEXT_HOP_NODE = "dstSdwanEntity.nextHopNode.modelKey";
	private final static String PATH_TYPE_PROPERTY_KEY = "PATH_TYPE";
	private final static String FLOW_BASED_PATH = "FLOW_BASED";
	/**
	 * Placeholders are filled in order: source IP, destination IP, source SD-WAN edge key,
	 * destination SD-WAN edge key.
	 */
	private final static String NEXT_HOP_NODE_IN_FLOW_BASED_PATH = "srcSDwanEntity.nexthopnode.modelKey, dstSDwanEntity.nexthopnode.modelKey of flow where Source IP Address = '%s' and Destination IP Address = '%s' AND Source SDWAN edge.modelKey = '%s' and Destination SDWAN edge.modelKey = '%s'";
	/**
	 * Used when only one SD-WAN edge is on the path, so it selects only the source-side next hop
	 * and takes three placeholders.
	 */
	private final static String NEXT_HOP_NODE_IN_FLOW_BASED_PATH_DEST_NOT_SET = "srcSDwanEntity.nexthopnode.modelKey of flow where Source IP Address = '%s' and Destination IP Address = '%s' AND Source SDWAN edge.modelKey = '%s'";
	/**
	 * Appended after the main query to narrow flows to the VM resolved from a vnic endpoint.
	 */
	private final static String SRC_VM_QUERY = " and srcVm.modelKey = '%s'";
	private final static String DST_VM_QUERY = " and dstVm.modelKey = '%s'";

	/**
	 * Both fields null means no SD-WAN edge on the path; only dstSdwanEdge null means a single
	 * edge, such as a path to an internet address.
	 */
	private static final class SrcDestSdwanEdge {
		
		private final String srcSdwanEdge;
		private final String dstSdwanEdge;
		
		private SrcDestSdwanEdge(String source,String destination){
			this.srcSdwanEdge=source;
			this.dstSdwanEdge=destination;
		}
		
	}

	/**
	 * Next hops for the forward direction (src) and the reverse direction (dst); getNextHopNodes
	 * always supplies non-null lists.
	 */
	private static final class VelocloudNextHopNodes {

		private final List<String> srcNextHopNodes;
		private final List<String> dstNextHopNodes;

		private VelocloudNextHopNodes(List<String> srcNextHopNodes, List<String> dstNextHopNodes) {

			this.srcNextHopNodes = srcNextHopNodes;
			this.dstNextHopNodes = dstNextHopNodes;
		}
	}

	VelocloudFlowBasedPathHelper(Integer customerId, IReadSession session, SearchUtils searchUtils ) {
		this.session = session;
		this.searchUtils = searchUtils;
		this.customerId = customerId;
	}

	/**
	 * Returns without changing the builder when an endpoint is a virtual server nic, a vnic or its
	 * VM cannot be resolved, the forward path has more than two SD-WAN edges or none, or the flow
	 * query finds nothing.
	 */
	final void getFlowBasedPath(TopologyBuilder topologyBuilder, NetworkEndpoint begin, NetworkEndpoint end) throws Exception {

		final String srcIp = begin.getIpAddress().getIpAddress();
		final String dstIp = end.getIpAddress().getIpAddress();
		logger.info("Fetching flow based path from srcIp: {} to destIp: {} of vnics {}, {}", srcIp, dstIp,
				begin.getModelKey(), end.getModelKey());

		ModelKey srcVm = null;
		ModelKey dstVm = null;

		if (begin.isVnicEp()) {
			if (begin.isVSNic()) {
				logger.info("Virtual Server {} as source endpoint is not supported for flow path usecase",
						begin.getModelKey());
				return;
			}
			// Loads the canonical interface entity so its owning VM can be added to the query as
			// an extra filter.
			NumberedNetworkInterface srcVnic = (NumberedNetworkInterface) session
					.get(begin.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (srcVnic == null) {
				logger.error("Src vnic entity not found for mk: {}", begin.getModelKey());
				return;
			}
			srcVm = ModelUtils.getVmForInterface(srcVnic);
			if (srcVm == null) {
				logger.error("Src Vm not found for interface: {}", begin.getModelKey());
				return;
			}
		}

		if (end.isVnicEp()) {
			if (end.isVSNic()) {
				logger.info("Virtual Server {} as end endpoint is not supported for flow path usecase",
						end.getModelKey());
				return;
			}
			NumberedNetworkInterface dstVnic = (NumberedNetworkInterface) session
					.get(end.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (dstVnic == null) {
				logger.error("Dest vnic entity not found for mk: {}", end.getModelKey());
				return;
			}
			dstVm = ModelUtils.getVmForInterface(dstVnic);

			if (dstVm == null) {
				logger.error("Dest Vm not found for interface: {}", end.getModelKey());
				return;
			}
		}

		final Set<Path> paths = topologyBuilder.getPaths();
		// A null result means more than two SD-WAN edges were found, which this method cannot map
		// to a source/destination pair.
		final SrcDestSdwanEdge srcDestSdwanEdge = getSdwanEdges(paths);
		if (srcDestSdwanEdge == null) {
			return;
		}

		if (srcDestSdwanEdge.srcSdwanEdge == null && srcDestSdwanEdge.dstSdwanEdge == null) {
			// No sdwan edge present in the path. Non flow based path
			return;
		}

		// Either there are two sdwan edges in the path, i.e in flow based path or 
		// there is only one sdwan edge present in the path. Second case 
		// arises when destination is an internet address.

		String query;

		if (srcDestSdwanEdge.dstSdwanEdge == null) {
			logger.info("IP To Internet path. Source Sdwan edge: {}", srcDestSdwanEdge.srcSdwanEdge);
			query = String.format(NEXT_HOP_NODE_IN_FLOW_BASED_PATH_DEST_NOT_SET, srcIp, dstIp,
					srcDestSdwanEdge.srcSdwanEdge);
		} else {
			logger.info("Source Sdwan edge: {} and destination Sdwan edge: {}", srcDestSdwanEdge.srcSdwanEdge,
					srcDestSdwanEdge.dstSdwanEdge);
			query = String.format(NEXT_HOP_NODE_IN_FLOW_BASED_PATH, srcIp, dstIp, srcDestSdwanEdge.srcSdwanEdge,
					srcDestSdwanEdge.dstSdwanEdge);
		}
	
		// For example, a source VM key of vm-1 appends " and srcVm.modelKey = 'vm-1'" to the
		// query.
		if (srcVm != null) {
			query = query.concat(String.format(SRC_VM_QUERY, srcVm.getKey()));
		}

		if (dstVm != null) {
			query = query.concat(String.format(DST_VM_QUERY, dstVm.getKey()));
		}
		
		// Null when the search returned no result or no documents; both cases are treated as a
		// path with no hub or gateway between the edges.
		final VelocloudNextHopNodes nextHopNodes = runQuery(query); // fetch next hop nodes for both the directions
		if (nextHopNodes == null) {
			logger.info("Direct connectivity. No intermediate hubs or gateways in the path.");
			return;
		}
		
		// With a single edge there is no reverse direction to tag, so only source-side next hops
		// are used, and they mark whole paths instead of edges.
		if (srcDestSdwanEdge.dstSdwanEdge == null) {
			for (String forwardPathNextHopNode : nextHopNodes.srcNextHopNodes) {
				addFlowBasedPropertyWhenDestinationNotSet(forwardPathNextHopNode, topologyBuilder);
			}
		} else {
			// Forward next hops link source edge to hop to destination edge; the reverse loop
			// swaps the two edges so each direction gets its own edge pair.
			for (String forwardPathNextHopNode : nextHopNodes.srcNextHopNodes) {
				addEdgeToEdgeFlowBasedProperty(srcDestSdwanEdge.srcSdwanEdge, srcDestSdwanEdge.dstSdwanEdge, forwardPathNextHopNode,
						topologyBuilder);
			}
			for (String reversePathNextHopNode : nextHopNodes.dstNextHopNodes) {
				addEdgeToEdgeFlowBasedProperty(srcDestSdwanEdge.dstSdwanEdge, srcDestSdwanEdge.srcSdwanEdge, reversePathNextHopNode,
						topologyBuilder);
			}
		}
	}

	private SrcDestSdwanEdge getSdwanEdges(Set<Path> paths) {
		// Returned when the set holds no forward path, including an empty set, which the caller
		// treats as a non flow based path.
		SrcDestSdwanEdge srcDestSdwanEdge=new SrcDestSdwanEdge(null,null);

		for (Path path : paths) {
			PathContext pathContext = (PathContext) path.getPathContext();
			String direction = pathContext.getDirection().toString();

			// path direction matters as there are forward and reverse paths. 
			// We will fetch paths for both the forward and reverse, so need to do it only for 
			// one PathDirection
			if (!ComputeVMToVMTopology.PathDirection.FORWARD.toString().equals(direction))
				continue;

			// Only the first forward path the set yields is examined; any later forward paths are
			// ignored.
			return getSdwanEdgesInPath(path);
		}
		return srcDestSdwanEdge;
	}

	/**
	 * Tags the two directed edges srcSdwanEdge to nextHopNode and nextHopNode to dstSdwanEdge,
	 * adding them when the graph does not already hold exactly that pair.
	 */
	private void addEdgeToEdgeFlowBasedProperty(String srcSdwanEdge, String dstSdwanEdge, String nextHopNode,
			TopologyBuilder topologyBuilder) throws Exception{

		logger.info("Adding flow based property in edges: from {} to {} AND from {} {}", srcSdwanEdge, nextHopNode,
				nextHopNode, dstSdwanEdge);

		int edgeCount = 0;
		for (Edge e : topologyBuilder.getTopologyGraphBuilder().getEdges()) {
			// An edge matching neither pattern is left untouched; each matching edge is tagged and
			// counted once.
			if (e.getFromNodeId().equals(srcSdwanEdge) && e.getToNodeId().equals(nextHopNode)) {
				logger.info("Flow based: " + e.getFromNodeId() + " --> " + e.getToNodeId());
				e.getPropertyBag().setProperty(PATH_TYPE_PROPERTY_KEY, FLOW_BASED_PATH);
				edgeCount++;
			} else if (e.getFromNodeId().equals(nextHopNode) && e.getToNodeId().equals(dstSdwanEdge)) {
				logger.info("Flow based: " + e.getFromNodeId() + " --> " + e.getToNodeId());
				e.getPropertyBag().setProperty(PATH_TYPE_PROPERTY_KEY, FLOW_BASED_PATH);
				edgeCount++;
			}
		}

		// Any count other than two triggers the add, e.g. one when only the first hop edge exists,
		// or three when a pattern matches duplicate edges. Both new edges share the same
		// PropertyBag instance.
		if (edgeCount != 2) {
			topologyBuilder.getTopologyGraphBuilder().addNode(nextHopNode);
			PropertyBag propertyBag = new PropertyBag();
			propertyBag.setProperty(PATH_TYPE_PROPERTY_KEY, FLOW_BASED_PATH);
			topologyBuilder.getTopologyGraphBuilder().addDirectedEdge(srcSdwanEdge, nextHopNode, propertyBag);
			topologyBuilder.getTopologyGraphBuilder().addDirectedEdge(nextHopNode, dstSdwanEdge, propertyBag);
		}
	}

	/**
	 * Tags every path in the builder whose nodes include the next hop, not just forward paths.
	 */
	private void addFlowBasedPropertyWhenDestinationNotSet(String forwardPathNextHopNode,TopologyBuilder topologyBuilder) {

    	logger.info("Adding flow based property in the path having next hop node: {}", forwardPathNextHopNode );
		for (Path path : topologyBuilder.getPaths()) {
			for (PathComponent pc : path.getPathNodes()) {
				// Assumes every path component is a PathNode; any other component type fails the
				// cast.
				String modelKey = ((PathNode) pc).getNode().getId();
				if (modelKey.equals(forwardPathNextHopNode)) {
					path.getPropertyBag().setProperty(PATH_TYPE_PROPERTY_KEY, FLOW_BASED_PATH);
					// One match is enough to tag the path, so scanning the rest of its nodes is
					// skipped.
					break;
				}
			}
		}
	}

	/**
	 * values[i] lines up with fields.get(i), so the order of the fields list decides which list
	 * each value lands in.
	 */
	private VelocloudNextHopNodes getNextHopNodes(DocIds docIds) {

		List<String> srcNextHopNodesList = new ArrayList<>();
		List<String> dstNextHopNodesList = new ArrayList<>();

		List<String> fields = new ArrayList<>();
		fields.add(SRC_NEXT_HOP_NODE);
		fields.add(DST_NEXT_HOP_NODE);

		docIds.docIdFieldsIter(fields, (idx, cid, ot, oid, ts, name, values) -> {
			for (int i = 0; i < fields.size(); i++) {
				Set<Object> vals = values[i];
				// Null or empty value sets are skipped. Values are appended as lists, not sets, so
				// a hop returned by several flows appears several times and is processed that many
				// times by the caller.
				if (NullOrEmpty.isFalse(vals)) {
					if (fields.get(i).equals(SRC_NEXT_HOP_NODE)) {
						vals.forEach(t -> srcNextHopNodesList.add(t.toString()));

					} else if (fields.get(i).equals(DST_NEXT_HOP_NODE)) {
						vals.forEach(t -> dstNextHopNodesList.add(t.toString()));

					}
				}
			}
			return true;
		});

		return new VelocloudNextHopNodes(srcNextHopNodesList, dstNextHopNodesList);
	}

	/**
	 * Runs the query at the session's init time in UTC, so flow results match the same point in
	 * time as the entities read through the session.
	 */
	private VelocloudNextHopNodes runQuery(String query) throws Exception {
		long timestamp = session.getSessionInitTime();
		logger.info("Running query for finding next hop nodes {} for time: {}", query, timestamp);

		final QueryContext context = QueryContext.create(timestamp, DateTimeZone.UTC);
		context.setQuerySource(QueryContext.QuerySource.PROGRAM);
		context.setDisableImplicitSort(false);
		context.setIncludeFacets(false);
		// Only model keys are requested, since the next hop fields hold model keys and nothing
		// else is read from the documents.
		context.setIncludeModelKeyOnly(true);

		final SearchUtils.QueryResult queryResult = (SearchUtils.QueryResult) searchUtils
				.runSearch(customerId, query, Collections.emptySet(), context).get();

		if (queryResult == null) {
			logger.info("Query result null for query {}", query);
			return null;
		}

		final DocIds elements = queryResult.getDocIds();
		if (DocIds.isNullOrEmpty(elements)) {
			logger.info("Empty docIds for query {}", query);
			return null;
		}

		return getNextHopNodes(elements);
	}

	/**
	 * Collects Velocloud edge keys in path order, so the first found is taken as the source edge
	 * and the second as the destination edge.
	 */
	private SrcDestSdwanEdge getSdwanEdgesInPath( Path path){
		logger.info("Fetching sdwan edges in the path");
		List<String> srcDest=new ArrayList<>();

		for (PathComponent pc : path.getPathNodes()) {
			String modelKey = ((PathNode) pc).getNode().getId();
			if (VelocloudModelUtils.isVelocloudEdge(ModelKey.create(modelKey))) {
				srcDest.add(modelKey);
			}
		}
		int size=srcDest.size();
		if(size==0){ // no sdwan edge present in the path
			logger.info("No SDWAN edges in the path");
			return new SrcDestSdwanEdge(null,null); 
		}
		if(size==1){
			return new SrcDestSdwanEdge(srcDest.get(0),null); 
		} else if(size==2){
			return new SrcDestSdwanEdge(srcDest.get(0),srcDest.get(1)); 
		} else{
			logger.error("Error in fetching src and dst sdwan edges for flow based path");
			return null;
		}
	}

}
