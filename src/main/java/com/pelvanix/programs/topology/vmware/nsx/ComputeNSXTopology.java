/*
 * Builds the topology graph around one NSX object: a root node, plus grouped nodes for its hosts,
 * clusters, gateway edges, distributed routers and VXLAN networks. Each relation is fetched
 * asynchronously through process, and the resulting futures are chained together. Router devices
 * are split by subtype, and global and universal lists are merged without repeating an id. group
 * or clusterGroup then turns each list into a container node linked to the root. call gathers the
 * final futures and waits on them with a ten-second limit before returning the builder.
 */
package com.pelvanix.programs.topology.vmware.nsx;

import akka.dispatch.Mapper;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.ComputeTopologyBase;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.Tuple2;
import scala.concurrent.Future;

public class ComputeNSXTopology extends ComputeTopologyBase<TopologyBuilder> {

	/**
	 * Seconds passed to awaitDone when waiting on all the collected futures.
	 */
	private final static long TOPOLOGY_TIMEOUT_SECS = 10;

	/**
	 * Root key. The constructor takes the first object of interest, so the identifier must list at
	 * least one.
	 */
	private final ModelKey id;

	public ComputeNSXTopology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
			TopologyBuilder topologyBuilder, Schema schema, ListeningExecutorService executor) {
		super(graphIdentifier, session, topologyBuilder, schema, executor);
		this.id = graphIdentifier.getObjectsOfInterest().get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public TopologyBuilder call() throws Exception {
		Stopwatch stopWatch = Stopwatch.createStarted();

		graphBuilder.setIds(Arrays.asList(id.getKey()));
		// The root node is added before any grouping runs because each group adds an edge that
		// ends at id.getKey().
		graphBuilder.addNode(graphHelper.createNode(id.getKey(), graphBuilder));

		List<Future<List<ModelVertex>>> futures = new ArrayList<>();

		// setup
		futures.add(process(id, "->manager", true));
		futures.add(process(id, "->firewall", true));
		futures.add(process(id, "controllerCluster->controllers", true));

                // flat to leaf
                futures.add(group(id, process(id, "->hosts", false), "Hosts", ObjectType.HOST, false));

                // split to leaf
                futures.add(clusterGroup(id, process(id, "clusters", false), "Clusters", ObjectType.CLUSTER));

                // filter and split down
                Future<List<ModelVertex>> routerDevices = process(id, "edgeDevices.routerDevice", false);

                // Both filters read the same router-device future, so that relation is fetched
                // once and then split into edge routers and distributed routers.
                Future<List<ModelVertex>> edges = filter(routerDevices,
                                subTypePredicate(ObjectType.EDGE_ROUTER_DEVICE));

                Future<List<ModelVertex>> gldrs = filter(routerDevices,
                                subTypePredicate(ObjectType.DISTRIBUTED_ROUTER_DEVICE));

                // split down to container
                futures.add(group(id, edges, "Gateway Edges", ObjectType.EDGE_ROUTER_DEVICE, false));

		// global
                Future<List<ModelVertex>> gvxlans = process(id,
                                "layer2ManagementDomains.layer2Network", // global
                                false);

                // Universal
                Future<List<ModelVertex>> uvxlans = process(id,
                                "nsxManagerGroup.universalVxlansL2MgmtDomain.layer2Network", false);

                // Merges global and universal VXLANs once both are ready. All global vertices are
                // kept in order, and a universal vertex is appended only if no global vertex has
                // the same id. For example, global [A, B] and universal [B, C] give [A, B, C].
                // Repeats within the universal list itself are not collapsed.
                Future<List<ModelVertex>> vxlans = gvxlans.zip(uvxlans).map(
                                new Mapper<Tuple2<List<ModelVertex>, List<ModelVertex>>, List<ModelVertex>>() {
                                        @Override
                                        public List<ModelVertex> apply(Tuple2<List<ModelVertex>, List<ModelVertex>> parameter) {
                                                List<ModelVertex> retSet = Lists.newArrayList(parameter._1);
                                		for (ModelVertex vertex2 : parameter._2) {
                                                    if (parameter._1.stream().noneMatch(vertex -> vertex.getId().equals(vertex2.getId()))) {
                                                        retSet.add(vertex2);
                                                    }
                                		}
                                		return retSet;
                                        }
                                }, ec);

                Future<List<ModelVertex>> uldrs = process(id, "nsxManagerGroup.universalLDR.routerDevice", false);

                // Same merge as for VXLANs, with the filtered distributed routers first and
                // universal LDR devices appended only when their id is new.
                Future<List<ModelVertex>> ldrs = gldrs.zip(uldrs).map(
                                new Mapper<Tuple2<List<ModelVertex>, List<ModelVertex>>, List<ModelVertex>>() {
                                        @Override
                                        public List<ModelVertex> apply(Tuple2<List<ModelVertex>, List<ModelVertex>> parameter) {
                                                List<ModelVertex> retSet = Lists.newArrayList(parameter._1);
                                		for (ModelVertex vertex2 : parameter._2) {
                                                    if (parameter._1.stream().noneMatch(vertex -> vertex.getId().equals(vertex2.getId()))) {
                                                        retSet.add(vertex2);
                                                    }
                                		}
                                		return retSet;
                                        }
                                }, ec);

                futures.add(group(id, ldrs, "Distributed Routers", ObjectType.DISTRIBUTED_ROUTER_DEVICE, false));

                futures.add(group(id, vxlans, "VXLANs", ObjectType.VXLAN_L2_NETWORK, false));

		// Only futures in this list are awaited. Intermediate ones such as gvxlans or
		// routerDevices are covered because each feeds a group added here.
		Future<List<List<ModelVertex>>> end = FutureUtils.successfulAsList(futures);

		awaitDone(end, TOPOLOGY_TIMEOUT_SECS);

		// Elapsed time is read before the stopwatch is stopped, so the logged value includes the
		// whole wait.
		logger.info("Time taken for graph computation is {} ms",
				stopWatch.elapsed(TimeUnit.MILLISECONDS));
		stopWatch.stop();
		return topologyBuilder;
	}


	/**
	 * Turns a list of cluster vertices into one group node named groupName. The group holds a
	 * nested container for each cluster, and each nested container's members are leaves for that
	 * cluster's hosts. Each vertex's raw element must be a Cluster, or the cast fails. The input
	 * list is returned unchanged so the future can be collected alongside the others.
	 */
	protected Future<List<ModelVertex>> clusterGroup(ModelKey id, Future<List<ModelVertex>> verticesFuture, String groupName,
			ObjectType objectType) {
		return verticesFuture.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
			@Override
			public List<ModelVertex> apply(List<ModelVertex> parameter) {
				DataContainer container = new DataContainer();
				container.setName(groupName);
				container.setObjectType(objectType.getNumber());
				container.setGroupNode(true);
				// The group name serves as both the key given to graphBuilder.getNodeId and the
				// edge endpoint, so two groups with the same name would share an id.
				String containerId = String.format(container.getName());
				Node<DataContainer> node = new Node<DataContainer>(graphBuilder.getNodeId(containerId));

				for (ModelVertex vertex : parameter) {
					DataContainer nestedContainer = new DataContainer();
					nestedContainer.setModelKey(vertex.getUnderlyingModelKey());
					nestedContainer.setGroupNode(false);
					// Nested containers reuse the group's object type rather than one per cluster.
					nestedContainer.setObjectType(objectType.getNumber());

					Cluster cluster = (Cluster) vertex.getRawElement();

					for (Reference host : cluster.getHosts()) {
						DataLeaf dataLeaf = new DataLeaf();
						dataLeaf.setModelKey(host.getModelKey().getKey());
						nestedContainer.addMember(dataLeaf);
					}

					container.addMember(nestedContainer);
				}

				node.setData(container);
				graphBuilder.addNode(node);

				graphBuilder.addUndirectedEdge(id.getKey(), containerId);
				return parameter;
			}
		}, ec);

	}

}
