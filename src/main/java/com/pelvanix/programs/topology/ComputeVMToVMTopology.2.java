package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.common.RestException;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.programs.layer3.NatUtils;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.path.EPSelectorFacade;
import com.pelvanix.programs.topology.path.EndpointStrategySelector;
import com.pelvanix.programs.topology.path.EndpointValidator;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.topology.path.PathEndPointFactoryV2;
import com.pelvanix.programs.topology.path.PathEndpointV2;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.PolicyManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import javax.ws.rs.core.MultivaluedMap;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Builds the path topology from key1 to key2. Regular destinations get forward and reverse paths,
 * while unknown IP and load balancer virtual server destinations get forward paths only.
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {

	/**
	 * key2 may be replaced in call() by the vnic that owns a DNAT address.
	 */
	private ModelKey key1, key2;

	private ComputeRouteReachability routeReachability;
	private final L3DomainRoutingService l3DomainRoutingService;
	private final VMToVMTopologyUtils vmToVMTopologyUtils;

	private final ConcurrentMap<String, PathNode> dummyDDRMap;
	private final ConcurrentMap<String, PathNode> dummyHostLPMap;

	private final ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap;
	private final UIPathResolverFactory uiPathResolverFactory;
	private UIPathFirewallHelper firewallHelper = null;
	private VelocloudFlowBasedPathHelper velocloudFlowBasedPathHelper = null;
	private final Layer3DomainHelper l3DomainHelper;
	private final ConcurrentMap<String, Set<String>> tierRouterToSr;
	private final VelocloudTopologyHelper velocloudTopologyHelper;

	private final NatService natService;
	/**
	 * A non-null value selects the computePath overload that carries a DNAT address and collects
	 * NAT rules per VRF.
	 */
	private IpAddress dnatIp = null;
	private final MultivaluedMap<String, String> paramPropertyBag;
	private Integer customerId;

	private final NatUtils natUtils;
	IPolicyManager policyManager;

	public enum PathDirection {
		FORWARD, REVERSE;
	}

	protected enum PathProperty {
		DIRECTION, TYPE;
	}

	private enum PathTypes {
		UNDERLAY, OVERLAY;
	}

	/**
	 * Contains vrf ModelKey, incoming and outgoing interface for given routePath
	 */
	public static final class InterfaceInfo {
		private ModelKey vrfMk;
		private String inInterface;
		private String outInterface;

		public InterfaceInfo() {
		}

		public InterfaceInfo(ModelKey vrfMk) {
			this.vrfMk = vrfMk;
		}

		public InterfaceInfo(ModelKey vrfMk, String inInterface, String outInterface) {
			this.vrfMk = vrfMk;
			this.inInterface = inInterface;
			this.outInterface = outInterface;
		}

		public String getInInterface() {
			return inInterface;
		}

		public String getOutInterface() {
			return outInterface;
		}

		public ModelKey getVrfMk() {
			return vrfMk;
		}

		@Override
		public String toString() {
			return "InterfaceInfo{" +
					"vrfMk=" + vrfMk +
					", inInterface='" + inInterface + '\'' +
					", outInterface='" + outInterface + '\'' +
					'}';
		}
	}

	/**
	 * Returns the builder even on failure, with error properties set. A TimeoutException is the
	 * only exception that escapes, as PathComputationException.
	 */
	@Override
	public TopologyBuilder call() throws Exception {

		NetworkEndpoint endForExceptionUse = null;

		try {
			policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
			logger.info("Starting ComputeVMToVMTopology::call for {} & {}", key1, key2);
			// Check to see if an unknown ip address is the destination
			if (ModelUtils.isUnknownIp(key2)) {
				// If the IP is passed in as IpV4Address, an objectid is created, and the prefix length is not
				// set, so make it a /32
				IpAddress unknownIp = IpV4Address.create(IpAddressUtils.longToIp(key2.getObjectId()), 32);
				// get the vnic for the DNAT IP that was provided
				Set<Vnic> vnics = natUtils.getVnicForDnattedIp(customerId, unknownIp);
				// The vnic is what we will replace key2 with
				if (!vnics.isEmpty()){
					// When several vnics own the DNAT address, only the first one the set yields
					// is used. If none is found, key2 stays the unknown IP, and the path ends at
					// an unknown IP endpoint.
					Vnic vnic = vnics.iterator().next();
					logger.info("Found vnic {} for to DNAT IP {}, replacing key2 with vnic", vnic.getModelKey(), unknownIp);
					key2 = vnic.getModelKey();
				}
			}

			// Called only after key2 may have been replaced by a vnic key above.
			setIds();

			PathEndpointV2 s = new PathEndpointV2(key1);
			PathEndpointV2 d = new PathEndpointV2(key2);

			EPSelectorFacade selectorContext = new EPSelectorFacade(session, paramPropertyBag, new VMRouteSelector(),
					modelGraph, l3DomainHelper, vmToVMTopologyUtils, searchUtils, policyManager);
			EndpointStrategySelector strategySelector = new EndpointStrategySelector(selectorContext);
			EndpointValidator epValidator = new EndpointValidator(selectorContext);
			PathEndPointFactoryV2 factoryV2 = new PathEndPointFactoryV2(strategySelector, epValidator, selectorContext);

			PathEndPointFactoryV2.SrcDestHolder srcDestHolder = factoryV2.selectEndPoints(s, d);
			NetworkEndpoint begin = srcDestHolder.getSrc();
			NetworkEndpoint end = srcDestHolder.getDest();
			// Assigned as soon as endpoints are selected, so the catch block can still offer load
			// balancer options. It stays null if the failure happens earlier.
			endForExceptionUse = end; // in case there is a failure this is used

			// The source must resolve to a known endpoint. Only the destination may be an unknown
			// IP.
			Preconditions.checkArgument(!begin.isUnknownIpEp(),
					String.format("Begin Path EP can not be Unknown IP %s", begin.toString()));

			logger.info("Computing Path from {} to {}", begin,  end);

			List<RouteSegment> segments = vmToVMTopologyUtils.computeSegments(begin, end, natService, session,
					l3DomainHelper, l3DomainRoutingService, customerId);
			for(RouteSegment segment: segments) {
				logger.info("segment is {}", segment);
			}

			/**
			 * For bidirectional paths between VMs - compute the forward paths from source to destination,
			 * then compute the reverse paths from destination to source
			 */
			boolean isBiDirectionalPath = (!end.isUnknownIpEp() && !end.isLBVirtualServerEP());
			// Only endpoints that are neither an unknown IP nor a load balancer virtual server get
			// paths in both directions. The next branch handles those two cases with forward paths
			// only.
			if (isBiDirectionalPath) {
				logger.info("in isVnicEp");
				Map<ModelKey, NatRule> natToVrfMap = new LinkedHashMap<>();
				ConcurrentMap<String, RouteSegment> srToRouteSegmentFwPath = new ConcurrentHashMap<>();

				List<Path> allForwardPaths;
				if (dnatIp != null) {
					allForwardPaths = routeReachability.computePath(begin, end, segments, PathDirection.FORWARD,
							srToRouteSegmentFwPath, searchUtils, dnatIp, natToVrfMap);
				} else {
					allForwardPaths = routeReachability.computePath(begin, end, segments, PathDirection.FORWARD,
							srToRouteSegmentFwPath, searchUtils );
				}

				// A limit of zero or less means no limit. Otherwise only the first pathLimit paths
				// are kept, so with 12 paths and a limit of 5, paths 0 to 4 remain.
				Integer pathLimit = getVMVMPathComputationLimit();
				if (pathLimit > 0 && allForwardPaths.size() > pathLimit) {
					logger.info("Limiting forward paths from {} to {}", allForwardPaths.size(), pathLimit);
					allForwardPaths = allForwardPaths.subList(0, pathLimit);
				}
				// entities shared by the processing of all paths
				ConcurrentMap<String, IEntity> pathEntitiesMap = new ConcurrentHashMap<>();

				// Process only forward paths asynchronously
				List<Future<Path>> fwdPathFutureList = Lists.newArrayList();
				for (Path path : allForwardPaths) {
					// Forward paths are processed toward end, and reverse paths toward begin. All
					// of them share pathEntitiesMap.
					fwdPathFutureList.add(( processPath(path, end, uiPathResolverFactory, pathEntitiesMap) ));
				}
				Future<Iterable<Path>> allForwardPathsFuture = Futures.sequence(fwdPathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				logger.info("Computing Path from {} to {}", end, begin);
				// Compute paths from later half to earlier half
				List<RouteSegment> reverseSegments = Lists.reverse(segments).stream()
						.map(RouteSegment::inverse)
						.collect(Collectors.toList());
				logger.info("Reverse Segments {}", reverseSegments);
				IpAddress reverseDnatIp = null;
				PathContext pathContext = null;
				// The reverse DNAT address is taken only from the first forward path's context. It
				// is the translated address of an SNAT rule, and if several SNAT rules are
				// present, the last entry visited wins.
				if (allForwardPaths.size() > 0){
					pathContext = (PathContext) allForwardPaths.get(0).getPathContext();
					for (Map.Entry<ModelKey, NatRule> entry : pathContext.getVrfToNatMap().entrySet()) {
						if (entry.getValue().getType().equals(NatRuleType.SNAT))
							reverseDnatIp = natService.getIpAddress(entry.getValue().getTranslatedAddressString());
					}
				}

				List<Path> allReversePaths;
				// Both branches pass the same reverse DNAT address. When both values are null,
				// that address is null.
				if (reverseDnatIp == null && dnatIp == null){
					allReversePaths = routeReachability.computePath(end, begin, reverseSegments, PathDirection.REVERSE,
							new ConcurrentHashMap<>(), searchUtils, null, pathContext.getVrfToNatMap());
				} else {
					allReversePaths = routeReachability.computePath(end, begin, reverseSegments, PathDirection.REVERSE,
							new ConcurrentHashMap<>(), searchUtils, reverseDnatIp, pathContext.getVrfToNatMap());
				}

				if (pathLimit > 0 && allReversePaths.size() > pathLimit) {
					logger.info("Limiting reverse paths from {} to {}", allReversePaths.size(), pathLimit);
					allReversePaths = allReversePaths.subList(0, pathLimit);
				}
				// process reverse path list and fill UI path
				List<Future<Path>> revPathFutureList = Lists.newArrayList();
				for (Path path : allReversePaths) {
					revPathFutureList.add(( processPath(path, begin, uiPathResolverFactory, pathEntitiesMap) ));
				}
				Future<Iterable<Path>> allReversePathsFuture = Futures.sequence(revPathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				//As Futures.sequence is non-blocking - collect the forward and reverse paths
				Iterable<Path> forwardPaths = Await.result(allForwardPathsFuture, Duration.Inf());
				Iterable<Path> reversePaths = Await.result(allReversePathsFuture, Duration.Inf());

				// Vnics for both endpoints are looked up once and reused by every forward and
				// reverse path.
				Map<ModelKey, NumberedNetworkInterface> vmVnicMap = getVMVnicMap(Arrays.asList(begin,end));
				// VRF IDs and their roles to be populated here so that it can be cached to be reused for the reverse path
				Map<String, String> vrfRoles = new HashMap<>(), vrfFabric = new HashMap<>();
				Map<String, String> vrfDevice = new HashMap<>(), vtepInfo = new HashMap<>();
				Map<String, String> rrInfo = new HashMap<>();
				Set<String> evpnPathErrors = new HashSet<>();
				Set<String> interfaceModelKeys = new HashSet<>();

				// Save all forward paths and capture logical nodes in parallel
				for (Path fwdPath : forwardPaths) {
					fwdPath.getPropertyBag().setProperty(PathProperty.TYPE.name(), PathTypes.OVERLAY.name());
					fwdPath.getPropertyBag().setProperty(PathProperty.DIRECTION.name(), PathDirection.FORWARD.name());
					/*
					  incoming and outgoinf interface for vrf info
					 */
					Map<ModelKey, InterfaceInfo> fwPathvrfInterfaces = getVrfInterfaces(fwdPath);
					// Interface keys are gathered from forward paths only. The NSX-T SR firewall
					// step below receives this set, and nothing from the reverse paths is added to
					// it.
					fwPathvrfInterfaces.forEach((k, v) -> { interfaceModelKeys.add(v.getInInterface());
															interfaceModelKeys.add(v.getOutInterface());
					});

					PathContext fwPathContext = (PathContext) fwdPath.getPathContext();

					fwdPath.getPropertyBag().setProperty("VRF_IP_INFO", fwPathContext.getVrfIpInfos());
					fwdPath.getPropertyBag().setProperty("ROUTE_INFO", getRouteInfos(fwPathvrfInterfaces, fwPathContext.getVrfToRoutes()));
					fwdPath.getPropertyBag().setProperty("EVPN_OVERLAY_INFO", getEvpnOverlayInfo(fwPathContext.getEvpnRouteInfo()));

					List<Future<List<ModelVertex>>> fwdPathFutures = processLogicalPath(fwdPath, vmVnicMap);
                    Future<List<List<ModelVertex>>> f1 = FutureUtils.successfulAsList(fwdPathFutures);
                    // Await.result throws TimeoutException after 30 seconds. The catch block turns
                    // that into PathComputationException 5001 instead of recording an error on the
                    // builder.
                    Await.result(f1, Duration.create(30, TimeUnit.SECONDS));

					// A forward path is added only after its logical nodes are processed or the
					// 30-second wait expires. Only forward paths get third party firewall context
					// and load balancer route info.
					topologyBuilder.addPath(fwdPath);

					// add 3rd party firewall context nodes
					this.add3rdPartyFirewallContextNodes(begin, end, fwdPath, segments);
					populateVrfProps(fwdPath, vrfRoles, vrfFabric, vrfDevice, vtepInfo, rrInfo);
					populateEVPNPathErrors(evpnPathErrors, fwdPath);
					addLBRouteInfo(fwdPath, begin, end);
				}

				// Save all reverse paths
				for (Path revPath : reversePaths) {
					revPath.getPropertyBag().setProperty(PathProperty.TYPE.name(), PathTypes.OVERLAY.name());
					revPath.getPropertyBag().setProperty(PathProperty.DIRECTION.name(), PathDirection.REVERSE.name());
					PathContext revPathContext = (PathContext) revPath.getPathContext();
					Map<ModelKey, InterfaceInfo> revPathvrfInterfaces = getVrfInterfaces(revPath);
					revPath.getPropertyBag().setProperty("VRF_IP_INFO", revPathContext.getVrfIpInfos());
					revPath.getPropertyBag().setProperty("ROUTE_INFO", getRouteInfos(revPathvrfInterfaces, revPathContext.getVrfToRoutes()));
					revPath.getPropertyBag().setProperty("EVPN_OVERLAY_INFO", getEvpnOverlayInfo(revPathContext.getEvpnRouteInfo()));

                    List<Future<List<ModelVertex>>> revPathFutures = processLogicalPath(revPath, vmVnicMap);
                    Future<List<List<ModelVertex>>> f2 = FutureUtils.successfulAsList(revPathFutures);
                    Await.result(f2, Duration.create(30, TimeUnit.SECONDS));

					populateVrfProps(revPath, vrfRoles, vrfFabric, vrfDevice, vtepInfo, rrInfo);
					populateEVPNPathErrors(evpnPathErrors, revPath);

					topologyBuilder.addPath(revPath);
				}

				checkAndAddNavigationLink(forwardPaths, reversePaths, "showNavigationLink", topologyBuilder, vrfDevice);
				addDummyDDRNodes(dummyDDRMap);
				processHostLPort(dummyHostLPMap);
				addEvpnPathErrors(evpnPathErrors);
				addVRFVtepInfo(vtepInfo);
				addVRFRRInfo(rrInfo);

				addVRFRoles(vrfRoles);
				addVRFFabric(vrfFabric, vrfRoles);
				addVRFDevice(vrfDevice);

				addFirewallContextNodes(begin, end, segments);
				firewallHelper.addFirewallContextNodeForNsxtSRs(begin, end, parentToSRMap,
						tierRouterToSr, srToRouteSegmentFwPath, interfaceModelKeys);

				if (vmToVMTopologyUtils.isLBPathEnabled(policyManager)) {
					// add the possible load balancer virtual server paths
					addLBVirtualServerPathOptions(end);
				}

				// These use the keys of the requested endpoints, where key2 may already be the
				// DNAT vnic, rather than the selected begin and end.
				vmToVMTopologyUtils.processK8sServiceNode(s.getModelKey(), graphBuilder, searchUtils, sessionUtils,
						session.getSessionInitTime());
				vmToVMTopologyUtils.processK8sServiceNode(d.getModelKey(), graphBuilder, searchUtils, sessionUtils,
						session.getSessionInitTime());

				logger.info("Finished computing path from {} to {}", begin, end);
				if (velocloudTopologyHelper.isVelocloudFeatureSupported()) {
					velocloudFlowBasedPathHelper.getFlowBasedPath(topologyBuilder, begin, end);
				}
				return topologyBuilder;
			} else if(end.isUnknownIpEp() || end.isLBVirtualServerEP()){
				logger.info("in isUnkownIpEp");
				Map<String, String> vrfRoles = new HashMap<>();
				Map<String, String> vrfFabric = new HashMap<>();
				Map<String, String> vrfDevice = new HashMap<>();
				Map<String, String> vrfVtepInfo = new HashMap<>();
				Map<String, String> vrfRRInfo = new HashMap<>();
				Set<String> evpnPathErrors = new HashSet<>();

				ConcurrentMap<String, RouteSegment> srToRouteSegmentFwPath = new ConcurrentHashMap<>();
				List<Path> allPaths = routeReachability.computePath(begin, end, segments, PathDirection.FORWARD,
						srToRouteSegmentFwPath, searchUtils);

				Integer pathLimit = getVMVMPathComputationLimit();
				if (pathLimit > 0 && allPaths.size() > pathLimit) {
					logger.info("Limiting paths from {} to {}", allPaths.size(), pathLimit);
					allPaths = allPaths.subList(0,pathLimit);
				}
				// entities shared by the processing of all paths
				ConcurrentMap<String, IEntity> pathEntitiesMap = new ConcurrentHashMap<>();

				// Process paths asynchronously
				List<Future<Path>> pathFutureList = Lists.newArrayList();
				for (Path path : allPaths) {
					logger.info("Path is {}", java.util.Arrays.toString(path.getPathNodes().toArray()));
					pathFutureList.add(( processPath(path, end, uiPathResolverFactory, pathEntitiesMap) ));
				}
				Future<Iterable<Path>> allPathsFuture = Futures.sequence(pathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				//As Futures.sequence is non-blocking - collect all paths
				Iterable<Path> allProcessedPaths = Await.result(allPathsFuture, Duration.Inf());

				Map<ModelKey, NumberedNetworkInterface> vmVnicMap = getVMVnicMap(Arrays.asList(begin));
				Set<String> interfaceModelKeys = new HashSet<>();

				// Save paths and capture Logical nodes asynchronously for end points connectivity query
                // Process Logical Path only for the FORWARD path
				for (Path path :  CommonUtils.removeNulls(allProcessedPaths)) {
					topologyBuilder.addPath(path);
					path.getPropertyBag().setProperty(PathProperty.TYPE.name(), PathTypes.OVERLAY.name());
					path.getPropertyBag().setProperty(PathProperty.DIRECTION.name(), PathDirection.FORWARD.name());
					Map<ModelKey, InterfaceInfo> fwPathvrfInterfaces = getVrfInterfaces(path);
					fwPathvrfInterfaces.forEach((k, v) -> {
						interfaceModelKeys.add(v.getInInterface());
						interfaceModelKeys.add(v.getOutInterface());
					});

					PathContext fwPathContext = (PathContext) path.getPathContext();
					path.getPropertyBag().setProperty("VRF_IP_INFO", fwPathContext.getVrfIpInfos());
					path.getPropertyBag().setProperty("ROUTE_INFO", getRouteInfos(fwPathvrfInterfaces, fwPathContext.getVrfToRoutes()));

					List<Future<List<ModelVertex>>> fwdPathFutures = processLogicalPath(path, vmVnicMap);
                    Future<List<List<ModelVertex>>> f1 = FutureUtils.successfulAsList(fwdPathFutures);
                    // The topology context is set while the logical path futures may still be
                    // running, and before the wait on them.
                    setTopologyContext(begin, end);
                    Await.result(f1, Duration.create(30, TimeUnit.SECONDS));

					this.add3rdPartyFirewallContextNodes(begin, end, path, segments);
					populateVrfProps(path, vrfRoles, vrfFabric, vrfDevice, vrfVtepInfo, vrfRRInfo);
					populateEVPNPathErrors(evpnPathErrors, path);
				}

				addVRFRoles(vrfRoles);
				addVRFFabric(vrfFabric, vrfRoles);
				addVRFDevice(vrfDevice);
				addVRFVtepInfo(vrfVtepInfo);
				addEvpnPathErrors(evpnPathErrors);
				addVRFRRInfo(vrfRRInfo);

				addDummyDDRNodes(dummyDDRMap);
				processHostLPort(dummyHostLPMap);
				addFirewallContextNodes(begin, end, segments);
				firewallHelper.addFirewallContextNodeForNsxtSRs(begin, end, parentToSRMap,
						tierRouterToSr, srToRouteSegmentFwPath, interfaceModelKeys);
				vmToVMTopologyUtils.processK8sServiceNode(s.getModelKey(), graphBuilder, searchUtils, sessionUtils,
						session.getSessionInitTime());

				logger.info("Finished computing path from {} to {} ip {}", begin, end.isUnknownIpEp() ? "unknown" : "LB-Virtual",  end);
				if (velocloudTopologyHelper.isVelocloudFeatureSupported()) {
					velocloudFlowBasedPathHelper.getFlowBasedPath(topologyBuilder, begin, end);
				}
				return topologyBuilder;
			} else {
				logger.error("Unsupported Destination {}", end);
				return topologyBuilder;
			}
		} catch (Exception ex){
			logger.error("Exception occured in ComputeVMToVMTopology", ex);
			// A timeout is rethrown as a PathComputationException
			if (ex instanceof TimeoutException) {
				String errorMsg = ErrorCodes.getPathErrorMsg("Timeout occurred in vm-vm path computation");
				logger.error(errorMsg, ex);
				throw new PathComputationException(5001, errorMsg);
			} else if (ex instanceof RestException) {
				topologyBuilder.addProperty("ERROR_MESSAGE", ex.getMessage());
				topologyBuilder.addProperty("ERROR_CODE",
						Integer.toString(((RestException)ex).getErrorCode()));
			} else {
				topologyBuilder.addProperty("ERROR_MESSAGE", "Unexpected Error : " + ex.getMessage());
				topologyBuilder.addProperty("ERROR_CODE",
						Integer.toString(5000));
			}
			addEndPointsToGraph();
			// Load balancer options are added only when endpoint selection had finished before the
			// failure. An error here is logged and dropped, so the error response is still
			// returned.
			if (vmToVMTopologyUtils.isLBPathEnabled(policyManager) && endForExceptionUse != null) {
				try {
					addLBVirtualServerPathOptions(endForExceptionUse);
				} catch (Exception e) {
					logger.error("Failed to find the virtual servers for end VM");
				}
			}
			return topologyBuilder;
		}
	}

}
