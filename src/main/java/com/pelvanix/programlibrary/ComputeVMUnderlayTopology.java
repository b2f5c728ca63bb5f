/*
 * Builds the underlay topology for a VM, reusing the state inherited from ComputeVMTopology such
 * as vmKey, graphBuilder, modelGraph and the execution context. call() starts asynchronous work: a
 * traversal from the VM to its layer-2 networks, plus a resolution of its vnics that feeds a
 * vnic-to-physical-router path computation whose paths are added to the graph. It then waits up to
 * a fixed timeout for both, adds the physical topology of the VM's host and sets the context. The
 * vnics come either from the extra objects of interest, when they resolve to vnics directly or
 * through router interfaces, or else from a graph traversal.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.physical.ComputePhysicalTopology;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.DomainUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class ComputeVMUnderlayTopology extends ComputeVMTopology {
	/**
	 * Upper bound, in seconds, on the wait for the layer-2 traversal and path processing together.
	 */
	private static final long VM_TOPOLOGY_TIMEOUT_SECS = 60L;
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final GraphIdentifier<ModelKey> graphIdentifier;
	private final SessionUtils sessionUtils;
	private final DomainUtils layer3DomainUtils;

	public ComputeVMUnderlayTopology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session, TopologyBuilder topologyBuilder, Schema schema,
	                                 ListeningExecutorService executor, DomainUniqueIdService domainUniqueIdService) {
		super(graphIdentifier, session, topologyBuilder, schema, executor);
		Preconditions.checkNotNull(graphIdentifier, "empty graph id");
		Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 0, "at least 1 object of interest");
		this.graphIdentifier = graphIdentifier;
		this.sessionUtils = new SessionUtils(session);
		this.layer3DomainUtils = new DomainUtils(customerId, session);
	}

	@Override
	public TopologyBuilder call() throws Exception {
		Stopwatch stopWatch = Stopwatch.createStarted();
		graphBuilder.setIds(Collections.singletonList(vmKey.getKey()));
		graphBuilder.addNode(vmKey.getKey());
		List<Future<List<ModelVertex>>> futures = new ArrayList<>();

		// Must be started before the path computation, which consumes this future.
		Future vnicsF = processVnics(vmKey);

		// Only the layer-2 network traversal is collected here; the vnic future is waited on
		// through the path computation.
		futures.add(process(vmKey, "vnics.layer2Network"));
		//Only if the VM belongs to a Transport Node, add the TransportNode and relations.
		boolean isNsxtVM = vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmKey);
		boolean isVMCVM = vmToVMTopologyUtils.isVMNetworkManagedByVMC(modelGraph, vmKey);
		Reference transportNodeRef = null;
		// The transport node reference is passed only for NSX-T managed VMs that have a transport
		// node; otherwise it stays null.
		if(isNsxtVM) {
			NSXTTransportNode transportNode = vmToVMTopologyUtils.getTransportNode(modelGraph, vmKey, null);
			if (transportNode != null) {
				transportNodeRef = Reference.createCanonicalRef(transportNode);
			}
		}
		// Paths are computed from the resolved vnics once vnicsF completes.
		Future<List<List<Path>>> pathsF = new ComputeVnicPaths(session, ec).processPathsByVertexAsync(vnicsF, PathType.VNIC_TO_PHYSICAL_ROUTER_PATH, false, true);
		Future<Void> processPathsFuture = addPathsToGraph(pathsF, transportNodeRef, true);

		Reference hostRef  = getHostForVm(vmKey);
		final Set<ModelKey> hostKeys = Sets.newHashSet();
		if(hostRef != null) {
			hostKeys.add(hostRef.getModelKey());
			// The VMC handling runs synchronously, and only when a host was found.
			if(isVMCVM){
				vmToVMTopologyUtils.processVMFromVMC(graphBuilder,vmKey, hostRef.getModelKey());
			}
		}

		logger.info("Got hostKey:{} for vm {}", hostKeys, vmKey.getKey());

		final Future<List<List<ModelVertex>>> f2 = FutureUtils.successfulAsList(futures);
		// Zipping joins the traversal results with path processing, so the one await below covers
		// both.
		final Future finalF = f2.zip(processPathsFuture);

		try {
			Await.result(finalF, Duration.create(VM_TOPOLOGY_TIMEOUT_SECS, TimeUnit.SECONDS));
		} catch (Exception ex) {
			logger.error("Timeout occurred in VM topology computation", ex);
			// On timeout or failure the error is rethrown unchecked, so the physical topology and
			// context steps are skipped.
			throw Throwables.propagate(ex);
		}
		// Errors from the physical topology are only logged, so the VM graph already built is
		// still returned.
		try {
			new ComputePhysicalTopology(hostKeys, session, this.topologyBuilder, this.schema, this.executorService).call();
		}catch(Exception ex){
			logger.error("Exception occurred while adding physical topology components for hostkeys: "+hostKeys, ex);
		}

		setTopologyContext();
		logger.debug("Time taken for graph computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
		stopWatch.stop();
		return this.topologyBuilder;
	}

	/**
	 * Entries after index 0 of the objects of interest are treated as candidate vnics; index 0 is
	 * the VM. If at least one vnic resolves, an already-completed future of vertices is returned;
	 * otherwise the vnics are found by traversing from the VM.
	 */
	private Future processVnics(ModelKey vmKey) throws Exception {
		List<ModelKey> vnicMks = Lists.newArrayList();
		List<ModelKey> mks = this.graphIdentifier.getObjectsOfInterest();
		if(mks.size() > 1) {
			for (int i = 1; i < mks.size(); i++) {
				ModelKey vnicMk = getVnic(mks.get(i));
				if (vnicMk != null) {
					vnicMks.add(vnicMk);
				}
			}
		}

		if(NullOrEmpty.isFalse(vnicMks)){
			return Futures.successful(
					vnicMks.stream().map(vnicMk -> {
						// A load failure is rethrown unchecked inside the stream. Because the list
						// is built eagerly, the exception leaves processVnics itself rather than a
						// failed future.
						try {
							Vnic vnic = session.<Vnic>get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
							if (vnic != null) {
								return new ModelVertex(vnic, modelGraph);
							}else {
								logger.error("Could not get vnic from db with model-key {}", vnicMk);
								return null;
							}
						} catch (Exception e) { throw Throwables.propagate(e); }
					})
							.filter(Objects::nonNull) // filter out null elements.
							.collect(Collectors.toList()));
		}

		return process(vmKey, "vnics");
	}

	/**
	 * Vnic keys are used as they are, router interfaces are mapped to a vnic, and any other type
	 * yields null so that the entry is dropped.
	 */
	private ModelKey getVnic(ModelKey nicMk) throws Exception {
		if(nicMk.getObjectType() == ObjectType.VNIC_VALUE) {
			return nicMk;
		}
		if(nicMk.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE){
			return getVnicForRI(nicMk);
		}
		return null;
	}

	private ModelKey getVnicForRI(ModelKey riMk) throws Exception {

		EndpointIPEntity eip = getEIP(riMk);
		if(eip != null) {
			// The first non-null numbered interface of vnic type wins; later ones are ignored.
			for (Reference nic : eip.getNumberedNetworkInterfaces()) {
				if (nic != null && nic.getModelKey().getObjectType() == ObjectType.VNIC_VALUE) {
					return nic.getModelKey();
				}
			}
		}
		return null;
	}

	private EndpointIPEntity getEIP(ModelKey riMk) throws Exception {
		RouterInterface ri = session.<RouterInterface>get(riMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		if(ri != null && ri.getIPv4Address() != null){
			IpAddress ip = IpAddress.create(ri.getIPv4Address().getIpAddress(), 32, IPAddressType.ENDPOINT);
			final ModelKey l3MK = layer3DomainUtils.getIpDomainForNic(riMk);
			final String eipGuid = GuidUtils.getIPEntityGuid(ip, l3MK.getObjectId());
			return sessionUtils.<EndpointIPEntity>get(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();
		}
		return null;
	}

	/**
	 * Runs a path traversal from start along the given relation path on the execution context; the
	 * helper writes the visited vertices into the shared graph builder and returns them.
	 */
	private Future<List<ModelVertex>> process(ModelKey start, String relations) {
		return Futures.future(() -> {
			Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
					.start(start.getKey())
					.rel(relations)
					.build();
			return graphProgramHelper.process(processor, graphBuilder, true);
		}, ec);
	}

}
