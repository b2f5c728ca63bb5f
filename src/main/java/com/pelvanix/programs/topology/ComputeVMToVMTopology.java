package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.DeviceDistributedRouterUI;
import com.pelvanix.datacontracts.HostLPortUI;
import com.pelvanix.datacontracts.IpAddressUI;
import com.pelvanix.datacontracts.LBVirtualServerEntityUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.ModelKeyUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.datacontracts.ReferenceUI;
import com.pelvanix.datacontracts.UnknownEntityUI;
import com.pelvanix.datacontracts.VMToVMPathOverviewUI;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.UnknownEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.layer3.MultiPathNode;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouteLabel;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.UnknownRoute;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.TransformFunctionLibrary;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.common.RestException;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.programs.layer3.NatUtils;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.helper.TopologyProtectionHelper;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.programs.topology.path.EPSelectorFacade;
import com.pelvanix.programs.topology.path.EndpointStrategySelector;
import com.pelvanix.programs.topology.path.EndpointValidator;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.topology.path.PathEndPointFactoryV2;
import com.pelvanix.programs.topology.path.PathEndpointV2;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import org.apache.commons.lang3.tuple.Pair;
import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedMap;

/**
 * For given two VM keys in the input Graph Identifier, calculates the path
 * between them
 * <p>
 * Builds the path topology from key1 to key2. Regular destinations get forward and reverse paths,
 * while unknown IP and load balancer virtual server destinations get forward paths only.
 * <p>
 * Builds a topology graph between two endpoints, key1 and key2, and adds firewall context nodes
 * for the PAN, Checkpoint, Cisco ASA and Fortinet firewalls found on the routing path.
 * <p>
 * Builds the VM-to-VM topology graph. It wires host logical port nodes to their hosts, layer 2
 * networks and sites, and attaches firewall context nodes to a routed path.
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {
    /**
     * Expects two %s arguments, the source IP and then the destination IP.
     * fetchFirewallRulesByQuery formats a literal of its own with the same text rather than this
     * constant, so a change to the query text has to be made in both places.
     */
    public static final String IP_TO_IP_FIREWALL_RULES_QUERY_FORMAT = "rules where source ip = \'%s\' and dest ip = \'%s\'";

    /**
     * Takes three %s arguments in order: source IP, destination IP and the firewall's model key;
     * only rules with disabled = false match. getApplicableFWRulesCheckpoint formats an identical
     * literal of its own instead of this constant.
     */
    public static final String IP_TO_IP_FIREWALL_RULES_QUERY_CHECKPOINT_FORMAT = "checkpoint policy where source ip = '%s' and destination ip = '%s' and firewall.modelKey = '%s' and disabled = false";

    /**
     * Path property key for the VRF IP information taken from each PathContext; call() sets that
     * property using the literal VRF_IP_INFO, which has the same text as this constant.
     */
    private static final String VRF_IP_INFO = "VRF_IP_INFO";

    /**
     * Path property key for the list of VRFRouteInfo built by getRouteInfos; call() uses the
     * matching literal ROUTE_INFO when it sets the property on forward and reverse paths.
     */
    private static final String ROUTE_INFO = "ROUTE_INFO";

    // Input key for the translated IP
    public static final String DNAT_IP_KEY = "dnatIp";

    /**
     * Property copied from a VMC_AWS_DX_CONNECTION path node onto its graph node in
     * processLogicalPath; that copy reads and writes the literal NUM_VIFS, the same text as this
     * constant.
     */
    public static final String NUM_DX_VIFS_PROPERTY = "NUM_VIFS";

    /**
     * Topology property names for the per-VRF VTEP and route-reflector flags published by
     * addVRFVtepInfo and addVRFRRInfo, followed by the path property that holds the list built by
     * getEvpnOverlayInfo. Those methods and call() write the same strings as literals.
     */
    public static final String VRF_TO_VTEP_INFO = "vrfToVteps";
    public static final String VRF_TO_RR_INFO = "vrfToRRs";
    public static final String EVPN_OVERLAY_INFO = "EVPN_OVERLAY_INFO";

    /**
     * Topology property holding the JSON set of distinct EVPN path errors gathered from every
     * path's PathContext; addEvpnPathErrors writes it only when the set is non-empty and BGPEVPN
     * is enabled for the customer.
     */
    private static final String EVPN_PATH_ERRORS = "EVPN_PATH_ERRORS";
    /**
     * Topology property set to true by checkAndAddNavigationLink as soon as one forward or reverse
     * path qualifies; it is never written with any other value.
     */
    public static final String SHOW_NAVIGATION_LINK = "showNavigationLink";

    // The two endpoints the path is computed between
    private ModelKey key1;
    /**
     * When the graph identifier names more than two objects, these are the first two VM keys in
     * list order; if fewer than two VMs are among them, neither key is assigned and both stay
     * null. call() may later replace key2 with a vnic key found for an unknown destination IP.
     */
    private ModelKey key2;

    // Compute Route Reachability
    private ComputeRouteReachability routeReachability;
    /**
     * Handed to EPSelectorFacade so that endpoint selection in call() can choose routes for VM
     * endpoints.
     */
    private final VMRouteSelector vmRouteSelector;
    /**
     * Passed to UIPathResolverFactory, which uses it while turning routing paths into UI paths.
     */
    private final DPHealthService dpHealthService;
    /**
     * Starts as the default factory built in the base constructor and is replaced when the
     * firewall-factory constructor is used; addFirewallContextNode reads this field to filter
     * rules on applied-to and direction and to build the firewall contexts.
     */
    private FirewallContextFactory firewallContextFactory;
    /**
     * Passed to vmToVMTopologyUtils.computeSegments in call() so route segments can be derived
     * across layer 3 domains.
     */
    private final L3DomainRoutingService l3DomainRoutingService;
    /**
     * One instance shared with the path resolvers, the firewall helper and the endpoint selector,
     * so all of them go through the same utility object.
     */
    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    // Contains DDRs whose host is missing from model
    private final ConcurrentMap<String, PathNode> dummyDDRMap;
    /**
     * Host logical port path nodes keyed by string, handed to UIPathResolverFactory so path
     * resolution can record them; processHostLPort turns them into UI nodes and edges after every
     * path has been processed.
     */
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;
    /**
     * Parent VRF key to the keys of its NSX-T service routers, filled by processLogicalRouter.
     */
    // Map from parent VRF to SR MK(s)
    // used for DDR association with asociated SR
    private final ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap;
    // Map from VMC host node xMk->xMk; required for DDR and DistributedRouter association
    private final ConcurrentHashMap<String, HostData> dummySDDCHostMap;
    // Map from Colo Location key -> Colo Host; required for DDR and Distributed Router association
    private final ConcurrentHashMap<String, HostData> dummyColoHostMap;
    /**
     * Router keys shared with HybridConnectionPathResolverFactory; processLogicalRouter only reads
     * it, tagging a LOGICAL_ROUTER node with IS_COLO_ROUTER when its key is present, so a key
     * added after that router was expanded does not tag it.
     */
    private final ConcurrentHashMap<String, Boolean> coloRouters;
    /**
     * Built once with the dummy DDR, host logical port and SDDC host maps, so every path resolved
     * through it shares and fills the same maps.
     */
    private final UIPathResolverFactory uiPathResolverFactory;
    /**
     * Created in the base constructor and rebuilt by the firewall-factory constructor so that it
     * holds the supplied factory; it runs the firewall rule queries for this class and, through
     * runQueryFunction, for the vendor helpers.
     */
    private UIPathFirewallHelper firewallHelper = null;
    /**
     * Used at the end of call() to add flow-based path data, and only when velocloudTopologyHelper
     * reports that feature as supported.
     */
    private VelocloudFlowBasedPathHelper velocloudFlowBasedPathHelper = null;
    /**
     * Decides which route segment lies in the global NAT domain; the vendor firewall methods take
     * their query IPs from that segment.
     */
    private final Layer3DomainHelper l3DomainHelper;
    /**
     * The same map instance is handed to ComputeRouteReachability in the constructor, so entries
     * recorded during path computation are visible when call() passes it to
     * addFirewallContextNodeForNsxtSRs.
     */
    private final ConcurrentMap<String, Set<String>> tierRouterToSr; // tier router to SR mapping
    /**
     * Both vendor helpers receive runQueryFunction, which logs a failing query and yields an empty
     * set, so a bad query only means no rules for that VRF.
     */
    private PANTopologyHelper panTopologyHelper;
    private FortinetTopologyHelper fortinetTopologyHelper;
    /**
     * Passed to ComputeRouteReachability and consulted at the end of call() to decide whether the
     * flow-based path step runs.
     */
    private final VelocloudTopologyHelper velocloudTopologyHelper;
    /**
     * Shared with ComputeRouteReachability and computeSegments; call() also uses it to turn an
     * SNAT rule's translated address string into the reverse run's translated IP.
     */
    private final NatService natService;

    /**
     * Translated destination IP, set from the first dnatIp parameter in the base constructor or
     * explicitly by the second constructor. When non-null, forward path computation uses the
     * overload that takes it and collects NAT rules per VRF.
     */
    private IpAddress dnatIp = null;

    // Extra values passed in with the graph identifier
    private final MultivaluedMap<String, String> paramPropertyBag;

    /**
     * Routers recorded by processLogicalRouter when they are VMC network or provider routers;
     * addFirewallContextNodes hands this map to the gateway firewall step, so that step must run
     * after the paths have been expanded.
     */
    private final ConcurrentHashMap<ModelKey, IEntity> vmcGateways;
    private final HybridConnectionPathResolverFactory hybridConnectionPathResolverFactory;
    /**
     * Applies rule protection to the rule keys in addFirewallContextNode and reports a flag that
     * is passed on to each firewall context node.
     */
    private final TopologyProtectionHelper topologyProtectionHelper;
    /**
     * Read from the graph identifier and assigned before the helpers that take it are built in the
     * base constructor; used for feature checks, policy lookups and helper construction.
     */
    private Integer customerId;
    /**
     * Used only at the start of call() to find the vnic behind a DNAT IP when the destination is
     * an unknown IP.
     */
    private final NatUtils natUtils;
    /**
     * Loaded at the start of call(); getVMVMPathComputationLimit, the Fortinet steps and the LB
     * path checks read this field, so they depend on call() having set it. Several publishers load
     * their own copy instead of using it.
     */
    IPolicyManager policyManager;

    /**
     * Builds the context using the given firewall context factory.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector,
                                 final boolean includeUnderlay, final FirewallContextFactory firewallContextFactory) {

        // Runs the base constructor first, which already builds a default FirewallContextFactory
        // and a firewallHelper around it.
        this(graphIdentifier, session, topologyBuilder, schema, executor, dpHealthService, vmRouteSelector,
                includeUnderlay);

        // Overrides the default factory; addFirewallContextNode reads this field directly, so it
        // uses the supplied factory from now on.
        this.firewallContextFactory = firewallContextFactory;

        // Rebuilt because the helper made in the base constructor captured the default factory
        // rather than the one supplied here. runQueryFunction reads the firewallHelper field each
        // time it runs, so panTopologyHelper and fortinetTopologyHelper pick up this new helper as
        // well.
        firewallHelper = new UIPathFirewallHelper(modelGraph, vmwareUtils, this.session, vmToVMTopologyUtils,
                sessionUtils, searchUtils, customerId, this.firewallContextFactory, graphBuilder, graphProgramHelper,
                l3DomainHelper);
        // Created again with the same arguments the base constructor already used.
        velocloudFlowBasedPathHelper = new VelocloudFlowBasedPathHelper( customerId, this.session, searchUtils);
    }

    /**
     * Builds the context with an explicit translated IP.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector,
                                 final boolean includeUnderlay, final IpAddress dnatIp) {
        // The base constructor may already have parsed a dnatIp request parameter; the explicit
        // value assigned below replaces it.
        this(graphIdentifier, session, topologyBuilder, schema, executor, dpHealthService, vmRouteSelector,
                includeUnderlay);

        // A null argument here clears any value parsed from the parameters, which switches the
        // forward run back to the overload without a translated IP.
        this.dnatIp = dnatIp;
    }

    /**
     * Base constructor; builds a default firewall context factory.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector, final boolean includeUnderlay) {

        // Base class construction comes first; the session, executor and graph helpers it holds
        // are used by the helpers built below.
        super(session, topologyBuilder, schema, executor);
        // A null identifier fails here with a NullPointerException carrying this message; fewer
        // than two objects of interest fail the next check with IllegalArgumentException.
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 2,
                "at least 2 objects of interest are needed");
        // Extra request parameters; the dnatIp entry is read below, and the whole bag is handed to
        // endpoint selection in call().
        paramPropertyBag = graphIdentifier.getParamPropertyBag();
        // only take the first 2 objects of interest we find
        final List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        // Exactly two objects are taken as they are, whatever their type; only a longer list is
        // filtered down to VMs. For example, [host, vm-a, vnic, vm-b] yields key1 = vm-a and key2
        // = vm-b, while [host, vm-a, vnic] leaves both keys null.
        if (objs.size() > 2) {
            // Filter to just VM's
            Collection<ModelKey> vmKeys = Collections2.filter(objs, new Predicate<ModelKey>() {
                @Override
                public boolean apply(@Nullable ModelKey input) {
                    return ModelUtils.isVirtualMachine(input);
                }
            });
            // Collections2.filter returns a live view over objs; only its first two elements are
            // read.
            if (vmKeys.size() >= 2) {
                Iterator<ModelKey> vmKeysIter = vmKeys.iterator();
                key1 = vmKeysIter.next();
                key2 = vmKeysIter.next();
            }
        } else {
            // The size check above guarantees that both indexes exist.
            key1 = objs.get(0);
            key2 = objs.get(1);
        }
        final List<String> dnatIps = paramPropertyBag.get(DNAT_IP_KEY);
        if (dnatIps != null && dnatIps.size() != 0) {
            String dnat = dnatIps.iterator().next();
            if (IpAddressUtils.isIPv4CIDR(dnat)) {
                this.dnatIp = IpAddress.createFromCidr(dnat);
            } else {
                this.dnatIp = IpAddress.create(dnat, 32);
            }
            logger.info("dnatip {}", this.dnatIp);
        }
        // Created before ComputeRouteReachability so that both share this exact map instance.
        this.tierRouterToSr = new ConcurrentHashMap<>();
        // Obtained through getInstance for this session's config store, then shared with the
        // routing service, endpoint selection and the firewall helper.
        this.l3DomainHelper = Layer3DomainHelper.getInstance(session.getConfigStore());
        this.customerId = graphIdentifier.getCustomerId();
        velocloudTopologyHelper = new VelocloudTopologyHelper(customerId, session, searchUtils);
        natService = new NatService(customerId, session, searchUtils);
        // Receives tierRouterToSr, velocloudTopologyHelper and natService, so all three must
        // already exist at this point.
        this.routeReachability = new ComputeRouteReachability(schema,
                session, tierRouterToSr, velocloudTopologyHelper, natService);
        this.dpHealthService = dpHealthService;
        this.vmRouteSelector = vmRouteSelector;
        // Default factory; the firewall-factory constructor replaces it after this constructor
        // returns.
        this.firewallContextFactory = new FirewallContextFactory(customerId, session);
        this.l3DomainRoutingService = new L3DomainRoutingService(session, l3DomainHelper);
        natUtils = new NatUtils(session, searchUtils, executor);
        this.vmToVMTopologyUtils = new VMToVMTopologyUtils();
    // Contains DDRs whose host is missing from model
        dummyDDRMap = new ConcurrentHashMap<>();
        dummyHostLPMap = new ConcurrentHashMap<>();
    /**
     * Parent VRF key to the keys of its NSX-T service routers, filled by processLogicalRouter.
     */
    // Map from parent VRF to SR MK(s)
    // used for DDR association with asociated SR
        parentToSRMap = new ConcurrentHashMap<>();
    // Map from VMC host node xMk->xMk; required for DDR and DistributedRouter association
        dummySDDCHostMap = new ConcurrentHashMap<>();
    // Map from Colo Location key -> Colo Host; required for DDR and Distributed Router association
        dummyColoHostMap = new ConcurrentHashMap<>();
        // Receives the dummy DDR, host logical port and SDDC host maps, which therefore must be
        // created above; dummyColoHostMap and parentToSRMap are not passed to it.
        this.uiPathResolverFactory = new UIPathResolverFactory(this.vmToVMTopologyUtils, this.session,
                modelGraph, this.dpHealthService, dummyDDRMap, dummyHostLPMap, dummySDDCHostMap);
        firewallHelper = new UIPathFirewallHelper(modelGraph, vmwareUtils, this.session,
                vmToVMTopologyUtils,
                sessionUtils, searchUtils, customerId, firewallContextFactory, graphBuilder, graphProgramHelper, l3DomainHelper);
        velocloudFlowBasedPathHelper = new VelocloudFlowBasedPathHelper(customerId, this.session, searchUtils);
        // Wraps firewallHelper.runQuery so the vendor helpers never see its checked exception: a
        // failed query is logged and treated as matching no rules. The lambda reads the
        // firewallHelper field when it runs, not when it is created.
        Function<String, Set<ModelKey>> runQueryFunction = (String checkPointQuery) -> {
            try {
                return firewallHelper.runQuery(checkPointQuery);
            } catch (Exception e) {
                logger.error("Error while running query - {}", checkPointQuery, e);
                return new HashSet<>();
            }
        };
        this.panTopologyHelper = new PANTopologyHelper(session, modelGraph, runQueryFunction);
        this.fortinetTopologyHelper = new FortinetTopologyHelper(session, modelGraph, runQueryFunction);
        // Both maps start empty; processLogicalRouter fills vmcGateways and only reads
        // coloRouters.
        vmcGateways = new ConcurrentHashMap<>();
        coloRouters = new ConcurrentHashMap<>();

        // Used by addFirewallContextNode to apply rule protection before rules are filtered.
        topologyProtectionHelper = new TopologyProtectionHelper(session, customerId);

        // Gets the same coloRouters instance that processLogicalRouter reads.
        hybridConnectionPathResolverFactory = new HybridConnectionPathResolverFactory(modelGraph, coloRouters);
    }

	/**
	 * Passed to route reachability to choose the direction of computation and written by name into
	 * each path's DIRECTION property.
	 */
	public enum PathDirection {
		FORWARD, REVERSE;
	}

	/**
	 * The constant names serve as path property keys, giving entries such as DIRECTION = FORWARD
	 * and TYPE = OVERLAY.
	 */
	protected enum PathProperty {
		DIRECTION, TYPE;
	}

	/**
	 * Every path tagged in call() is marked OVERLAY.
	 */
	private enum PathTypes {
		UNDERLAY, OVERLAY;
	}

	/**
	 * Contains vrf ModelKey, incoming and outgoing interface for given routePath
	 * (the in and out interface names of a VRF or distributed router on a path). The no-arg
	 * constructor leaves all three null, and there are no setters.
	 */
	public static final class InterfaceInfo {
		/**
		 * inInterface and outInterface are assigned directly by getVrfInterfaces, which the
		 * enclosing class may do despite private access. InterfaceInfo does not override equals or
		 * hashCode, so any comparison of two instances, as in VrfIpInfo.equals, is by identity.
		 */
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
	 * Runs the whole computation and returns topologyBuilder, carrying error properties when
	 * something failed. setIds runs after the DNAT substitution of key2, endpoints are selected
	 * before segments are computed, and forward paths are computed before reverse ones because the
	 * reverse run reads NAT rules from the first forward path. UI path conversion for both
	 * directions overlaps on the executor, and both results are awaited before logical nodes are
	 * expanded path by path.
	 */
	@Override
	public TopologyBuilder call() throws Exception {

		// Declared outside the try so the catch block can still offer load balancer virtual server
		// options for the destination once endpoint selection has succeeded; it stays null when
		// the failure came earlier.
		NetworkEndpoint endForExceptionUse = null;

		try {
			// Stored in the field before anything else because getVMVMPathComputationLimit, the LB
			// path checks and the Fortinet steps read it.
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
					// Only the first vnic of the set is used when several match the DNAT IP, so
					// the choice follows the set's iteration order.
					Vnic vnic = vnics.iterator().next();
					logger.info("Found vnic {} for to DNAT IP {}, replacing key2 with vnic", vnic.getModelKey(), unknownIp);
					// Replacing key2 before setIds means both the graph ids and endpoint selection
					// use the vnic rather than the unknown IP key.
					key2 = vnic.getModelKey();
				}
			}

			// Graph ids come from the possibly replaced keys; setIds swaps vnic keys for their
			// VMs.
			setIds();

			// s and d keep the keys as given; after endpoint selection they are still used for the
			// processK8sServiceNode lookups at the end of each branch.
			PathEndpointV2 s = new PathEndpointV2(key1);
			PathEndpointV2 d = new PathEndpointV2(key2);

			// One facade carries the session, parameters and helpers shared by the strategy
			// selector, the validator and the endpoint factory.
			EPSelectorFacade selectorContext = new EPSelectorFacade(session, paramPropertyBag, vmRouteSelector,
					modelGraph, l3DomainHelper, vmToVMTopologyUtils, searchUtils, policyManager);
			EndpointStrategySelector strategySelector = new EndpointStrategySelector(selectorContext);
			EndpointValidator epValidator = new EndpointValidator(selectorContext);
			PathEndPointFactoryV2 factoryV2 = new PathEndPointFactoryV2(strategySelector, epValidator, selectorContext);

			// The selected endpoints, not s and d, drive every later step, including segment
			// computation, path computation and firewall lookups.
			PathEndPointFactoryV2.SrcDestHolder srcDestHolder = factoryV2.selectEndPoints(s, d);
			NetworkEndpoint begin = srcDestHolder.getSrc();
			NetworkEndpoint end = srcDestHolder.getDest();
			endForExceptionUse = end; // in case there is a failure this is used

			// An unknown IP is accepted only as the destination. A violation throws
			// IllegalArgumentException, which the catch block records with ERROR_CODE 5000 and the
			// Unexpected Error message prefix.
			Preconditions.checkArgument(!begin.isUnknownIpEp(),
					String.format("Begin Path EP can not be Unknown IP %s", begin.toString()));

			logger.info("Computing Path from {} to {}", begin,  end);

			// The segment list feeds forward path computation, is reversed and inverted for the
			// reverse run, and supplies the source and destination IPs used by the firewall rule
			// queries.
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
			// Regular endpoints get both directions; an unknown IP or load balancer virtual server
			// destination goes to the forward-only branch below.
			if (isBiDirectionalPath) {
				logger.info("in isVnicEp");
				// Filled only by the computePath overload that takes dnatIp; without a DNAT IP it
				// stays empty and serves as the reverse run's NAT map when no forward path exists.
				Map<ModelKey, NatRule> natToVrfMap = new LinkedHashMap<>();
				// Filled by forward path computation and later handed to
				// addFirewallContextNodeForNsxtSRs; the reverse run gets a throwaway map of its
				// own.
				ConcurrentMap<String, RouteSegment> srToRouteSegmentFwPath = new ConcurrentHashMap<>();

				List<Path> allForwardPaths;
				// Only the overload that takes dnatIp fills natToVrfMap; the other overload never
				// sees the translated address.
				if (dnatIp != null) {
					allForwardPaths = routeReachability.computePath(begin, end, segments, PathDirection.FORWARD,
							srToRouteSegmentFwPath, searchUtils, dnatIp, natToVrfMap);
				} else {
					allForwardPaths = routeReachability.computePath(begin, end, segments, PathDirection.FORWARD,
							srToRouteSegmentFwPath, searchUtils );
				}

				// A limit of 0, which is also the fallback for a missing or invalid setting, or a
				// negative value leaves the list untouched. With a limit of 3 and 5 paths the
				// first 3 are kept; subList returns a view of the original list.
				Integer pathLimit = getVMVMPathComputationLimit();
				if (pathLimit > 0 && allForwardPaths.size() > pathLimit) {
					logger.info("Limiting forward paths from {} to {}", allForwardPaths.size(), pathLimit);
					allForwardPaths = allForwardPaths.subList(0, pathLimit);
				}
				// entities shared by the processing of all paths
				ConcurrentMap<String, IEntity> pathEntitiesMap = new ConcurrentHashMap<>();

				// Process only forward paths asynchronously
				List<Future<Path>> fwdPathFutureList = Lists.newArrayList();
				// processPath returns null for a path with no nodes, so such paths are dropped
				// here and never reach the builder.
				for (Path path : allForwardPaths) {
					Future<Path> fwdPathFuture = processPath(path, end, uiPathResolverFactory, pathEntitiesMap);
					if (fwdPathFuture != null) {
						fwdPathFutureList.add(fwdPathFuture);
					}
				}
				// Combines the per-path futures into one that completes when all have, on the same
				// executor; a failure in any path fails the combined future, which surfaces at
				// Await.result below.
				Future<Iterable<Path>> allForwardPathsFuture = Futures.sequence(fwdPathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				// Reverse segments are the forward list in reverse order with each segment
				// inverted, so segments [A->B, B->C] become [C->B, B->A].
				logger.info("Computing Path from {} to {}", end, begin);
				// Compute paths from later half to earlier half
				List<RouteSegment> reverseSegments = Lists.reverse(segments).stream()
						.map(RouteSegment::inverse)
						.collect(Collectors.toList());
				logger.info("Reverse Segments {}", reverseSegments);
				// When the first forward path went through an SNAT rule, its translated address
				// becomes the reverse run's translated IP. Only the first forward path's NAT map
				// is consulted, and when it holds several SNAT rules the last one iterated wins.
				IpAddress reverseDnatIp = null;
				// Without any forward path the reverse run falls back to natToVrfMap, which may be
				// empty.
				Map<ModelKey, NatRule> vrfToNatMap = natToVrfMap;
				if (allForwardPaths.size() > 0){
					// The path context is cast to PathContext; its VRF-to-NAT map replaces
					// natToVrfMap for the reverse run.
					vrfToNatMap = ((PathContext) allForwardPaths.get(0).getPathContext()).getVrfToNatMap();
					for (Map.Entry<ModelKey, NatRule> entry : vrfToNatMap.entrySet()) {
						if (entry.getValue().getType().equals(NatRuleType.SNAT))
							reverseDnatIp = natService.getIpAddress(entry.getValue().getTranslatedAddressString());
					}
				}

				List<Path> allReversePaths;
				// Both calls use the overload that takes a translated IP and the VRF-to-NAT map;
				// the argument passed is reverseDnatIp, which is null whenever no SNAT rule was
				// found.
				if (reverseDnatIp == null && dnatIp == null){
					allReversePaths = routeReachability.computePath(end, begin, reverseSegments, PathDirection.REVERSE,
							new ConcurrentHashMap<>(), searchUtils, null, vrfToNatMap);
				} else {
					allReversePaths = routeReachability.computePath(end, begin, reverseSegments, PathDirection.REVERSE,
							new ConcurrentHashMap<>(), searchUtils, reverseDnatIp, vrfToNatMap);
				}

				// The same limit applies to reverse paths, independently of how many forward paths
				// were kept.
				if (pathLimit > 0 && allReversePaths.size() > pathLimit) {
					logger.info("Limiting reverse paths from {} to {}", allReversePaths.size(), pathLimit);
					allReversePaths = allReversePaths.subList(0, pathLimit);
				}
				// process reverse path list and fill UI path
				List<Future<Path>> revPathFutureList = Lists.newArrayList();
				// Reverse paths end at begin, so begin is passed as their destination;
				// pathEntitiesMap is shared with the forward conversions that may still be
				// running.
				for (Path path : allReversePaths) {
					Future<Path> revPathFuture = processPath(path, begin, uiPathResolverFactory, pathEntitiesMap);
					if (revPathFuture != null) {
						revPathFutureList.add(revPathFuture);
					}
				}
				Future<Iterable<Path>> allReversePathsFuture = Futures.sequence(revPathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				//As Futures.sequence is non-blocking - collect the forward and reverse paths
				Iterable<Path> forwardPaths = Await.result(allForwardPathsFuture, Duration.Inf());
				Iterable<Path> reversePaths = Await.result(allReversePathsFuture, Duration.Inf());

				// Maps the VM key to the endpoint vnic for whichever endpoints are vnics;
				// processLogicalPath uses it in isEndPointManagedByNSXT and
				// isEndPointManagedByPolicy.
				Map<ModelKey, NumberedNetworkInterface> vmVnicMap = getVMVnicMap(Arrays.asList(begin,end));
				// VRF IDs and their roles to be populated here so that it can be cached to be reused for the reverse path
				Map<String, String> vrfRoles = new HashMap<>(), vrfFabric = new HashMap<>();
				Map<String, String> vrfDevice = new HashMap<>(), vtepInfo = new HashMap<>();
				Map<String, String> rrInfo = new HashMap<>();
				Set<String> evpnPathErrors = new HashSet<>();
				Set<String> interfaceModelKeys = new HashSet<>();

				// Save all forward paths and capture logical nodes in parallel
				for (Path fwdPath : forwardPaths) {
					// Properties are set before topologyBuilder.addPath further down, so the
					// stored path already carries them.
					fwdPath.getPropertyBag().setProperty(PathProperty.TYPE.name(), PathTypes.OVERLAY.name());
					fwdPath.getPropertyBag().setProperty(PathProperty.DIRECTION.name(), PathDirection.FORWARD.name());
					/*
					  incoming and outgoinf interface for vrf info
					 */
					Map<ModelKey, InterfaceInfo> fwPathvrfInterfaces = getVrfInterfaces(fwdPath);
					// Collects the interface names found around VRFs and DDRs on every forward
					// path, including null when a neighbour was not a router interface; the set is
					// handed to addFirewallContextNodeForNsxtSRs.
					fwPathvrfInterfaces.forEach((k, v) -> { interfaceModelKeys.add(v.getInInterface());
															interfaceModelKeys.add(v.getOutInterface());
					});

					PathContext fwPathContext = (PathContext) fwdPath.getPathContext();

					// VRF_IP_INFO comes straight from the PathContext, while ROUTE_INFO joins this
					// path's VRF interfaces with the routes the context recorded per VRF.
					fwdPath.getPropertyBag().setProperty("VRF_IP_INFO", fwPathContext.getVrfIpInfos());
					fwdPath.getPropertyBag().setProperty("ROUTE_INFO", getRouteInfos(fwPathvrfInterfaces, fwPathContext.getVrfToRoutes()));
					fwdPath.getPropertyBag().setProperty("EVPN_OVERLAY_INFO", getEvpnOverlayInfo(fwPathContext.getEvpnRouteInfo()));

					// Starts the relation lookups for every node of this path and removes its
					// multi-path nodes, so addPath below stores the path without them. The lookups
					// are awaited for at most 30 seconds per path; a timeout throws
					// TimeoutException, which the catch block turns into PathComputationException.
					List<Future<List<ModelVertex>>> fwdPathFutures = processLogicalPath(fwdPath, vmVnicMap);
                    Future<List<List<ModelVertex>>> f1 = FutureUtils.successfulAsList(fwdPathFutures);
                    Await.result(f1, Duration.create(30, TimeUnit.SECONDS));

					// The path is added only after its properties are set and its multi-path nodes
					// removed.
					topologyBuilder.addPath(fwdPath);

					// add 3rd party firewall context nodes
					this.add3rdPartyFirewallContextNodes(begin, end, fwdPath, segments);
					// Fills the shared VRF accumulators from this path's LOGICAL_ROUTER nodes.
					populateVrfProps(fwdPath, vrfRoles, vrfFabric, vrfDevice, vtepInfo, rrInfo);
					populateEVPNPathErrors(evpnPathErrors, fwdPath);
					// Only forward paths get LB_ROUTE_INFO, and only when an endpoint is a virtual
					// server NIC.
					addLBRouteInfo(fwdPath, begin, end);
				}

				// Save all reverse paths
				for (Path revPath : reversePaths) {
					// Reverse paths get the same properties as forward ones, but no LB route info,
					// no third-party firewall contexts and no interface names for the SR firewall
					// step.
					revPath.getPropertyBag().setProperty(PathProperty.TYPE.name(), PathTypes.OVERLAY.name());
					revPath.getPropertyBag().setProperty(PathProperty.DIRECTION.name(), PathDirection.REVERSE.name());
					PathContext revPathContext = (PathContext) revPath.getPathContext();
					Map<ModelKey, InterfaceInfo> revPathvrfInterfaces = getVrfInterfaces(revPath);
					revPath.getPropertyBag().setProperty("VRF_IP_INFO", revPathContext.getVrfIpInfos());
					revPath.getPropertyBag().setProperty("ROUTE_INFO", getRouteInfos(revPathvrfInterfaces, revPathContext.getVrfToRoutes()));
					revPath.getPropertyBag().setProperty("EVPN_OVERLAY_INFO", getEvpnOverlayInfo(revPathContext.getEvpnRouteInfo()));

                    List<Future<List<ModelVertex>>> revPathFutures = processLogicalPath(revPath, vmVnicMap);
                    Future<List<List<ModelVertex>>> f2 = FutureUtils.successfulAsList(revPathFutures);
                    // Same 30-second wait as the forward loop; a timeout here also ends in the
                    // catch block.
                    Await.result(f2, Duration.create(30, TimeUnit.SECONDS));

					populateVrfProps(revPath, vrfRoles, vrfFabric, vrfDevice, vtepInfo, rrInfo);
					populateEVPNPathErrors(evpnPathErrors, revPath);

					topologyBuilder.addPath(revPath);
				}

				// Forward paths are checked before reverse ones, and vrfDevice has to be complete,
				// so this runs after both loops.
				checkAndAddNavigationLink(forwardPaths, reversePaths, "showNavigationLink", topologyBuilder, vrfDevice);
				// The dummy maps and parentToSRMap are filled while paths are resolved and routers
				// expanded, so these steps must follow both loops; run earlier, they would miss
				// DDR-to-SR edges and host logical port nodes.
				addDummyDDRNodes(dummyDDRMap);
				processHostLPort(dummyHostLPMap);
				// EVPN errors and flags are published once for all paths; each publisher checks
				// its own feature gate.
				addEvpnPathErrors(evpnPathErrors);
				addVRFVtepInfo(vtepInfo);
				addVRFRRInfo(rrInfo);

				// The fabric map is published only when every VRF with a role also has a fabric,
				// so roles are gathered first and both maps are passed together.
				addVRFRoles(vrfRoles);
				addVRFFabric(vrfFabric, vrfRoles);
				addVRFDevice(vrfDevice);

				// Distributed and gateway firewall contexts are added once for the two endpoints,
				// not per path.
				addFirewallContextNodes(begin, end, segments);
				// Uses the tier-router map, the SR-to-segment map from the forward run and the
				// interface names collected from forward paths.
				firewallHelper.addFirewallContextNodeForNsxtSRs(begin, end, parentToSRMap,
						tierRouterToSr, srToRouteSegmentFwPath, interfaceModelKeys);

				// Offers the virtual servers whose pools contain the destination VM, only when the
				// policy enables load balancer paths.
				if (vmToVMTopologyUtils.isLBPathEnabled(policyManager)) {
					// add the possible load balancer virtual server paths
					addLBVirtualServerPathOptions(end);
				}

				// Kubernetes service nodes are looked up from the keys as given, for both source
				// and destination.
				vmToVMTopologyUtils.processK8sServiceNode(s.getModelKey(), graphBuilder, searchUtils, sessionUtils,
						session.getSessionInitTime());
				vmToVMTopologyUtils.processK8sServiceNode(d.getModelKey(), graphBuilder, searchUtils, sessionUtils,
						session.getSessionInitTime());

				logger.info("Finished computing path from {} to {}", begin, end);
				// The flow-based path is added last, on top of everything already in the builder.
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
				// Uses the overload without a translated IP even when dnatIp is set.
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
					Future<Path> pathFuture = processPath(path, end, uiPathResolverFactory, pathEntitiesMap);
					if (pathFuture != null) {
						pathFutureList.add(pathFuture);
					}
				}
				Future<Iterable<Path>> allPathsFuture = Futures.sequence(pathFutureList,
						ExecutionContexts.fromExecutor(executor)); // execute within given context;

				//As Futures.sequence is non-blocking - collect all paths
				Iterable<Path> allProcessedPaths = Await.result(allPathsFuture, Duration.Inf());

				// Only the source is mapped, since the destination here is never a vnic endpoint.
				Map<ModelKey, NumberedNetworkInterface> vmVnicMap = getVMVnicMap(Arrays.asList(begin));
				Set<String> interfaceModelKeys = new HashSet<>();

				// Save paths and capture Logical nodes asynchronously for end points connectivity query
                // Process Logical Path only for the FORWARD path
				for (Path path :  CommonUtils.removeNulls(allProcessedPaths)) {
					// Unlike the bidirectional branch, each path is added to the builder before
					// its properties are set and its logical nodes expanded.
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

					// No EVPN overlay info and no LB route info are set in this branch.
					List<Future<List<ModelVertex>>> fwdPathFutures = processLogicalPath(path, vmVnicMap);
                    Future<List<List<ModelVertex>>> f1 = FutureUtils.successfulAsList(fwdPathFutures);
                    // The overview node depends only on the two endpoints, so every path builds
                    // the same context; it is set while the lookups run and before they are
                    // awaited.
                    setTopologyContext(begin, end);
                    Await.result(f1, Duration.create(30, TimeUnit.SECONDS));

					this.add3rdPartyFirewallContextNodes(begin, end, path, segments);
					populateVrfProps(path, vrfRoles, vrfFabric, vrfDevice, vrfVtepInfo, vrfRRInfo);
					populateEVPNPathErrors(evpnPathErrors, path);
				}

				// Published with the same gates and the same all-or-nothing fabric rule as the
				// bidirectional branch.
				addVRFRoles(vrfRoles);
				addVRFFabric(vrfFabric, vrfRoles);
				addVRFDevice(vrfDevice);
				addVRFVtepInfo(vrfVtepInfo);
				addEvpnPathErrors(evpnPathErrors);
				addVRFRRInfo(vrfRRInfo);

				addDummyDDRNodes(dummyDDRMap);
				processHostLPort(dummyHostLPMap);
				// Firewall contexts use the forward segments only; addFirewallContextNodes uses
				// the first segment alone when the destination is an unknown IP.
				addFirewallContextNodes(begin, end, segments);
				firewallHelper.addFirewallContextNodeForNsxtSRs(begin, end, parentToSRMap,
						tierRouterToSr, srToRouteSegmentFwPath, interfaceModelKeys);
				// Only the source key is checked for a Kubernetes service node here.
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
			// A TimeoutException, such as one from the 30-second waits, escapes as
			// PathComputationException; every other exception is recorded as ERROR_MESSAGE and
			// ERROR_CODE properties instead of being thrown.
			logger.error("Exception occured in ComputeVMToVMTopology", ex);
			// A timeout is rethrown as a PathComputationException
			if (ex instanceof TimeoutException) {
				String errorMsg = ErrorCodes.getPathErrorMsg("Timeout occurred in vm-vm path computation");
				logger.error(errorMsg, ex);
				throw new PathComputationException(5001, errorMsg);
			} else if (ex instanceof RestException) {
				// A RestException keeps its own message and its own numeric code.
				topologyBuilder.addProperty("ERROR_MESSAGE", ex.getMessage());
				topologyBuilder.addProperty("ERROR_CODE",
						Integer.toString(((RestException)ex).getErrorCode()));
			} else {
				// Other exceptions use code 5000 and prefix the message with Unexpected Error.
				topologyBuilder.addProperty("ERROR_MESSAGE", "Unexpected Error : " + ex.getMessage());
				topologyBuilder.addProperty("ERROR_CODE",
						Integer.toString(5000));
			}
			// Adds bare endpoint nodes so the result still shows both ends after a failure.
			addEndPointsToGraph();
			// A failure while listing virtual servers is logged and ignored so the error result is
			// still returned.
			if (vmToVMTopologyUtils.isLBPathEnabled(policyManager) && endForExceptionUse != null) {
				try {
					addLBVirtualServerPathOptions(endForExceptionUse);
				} catch (Exception e) {
					logger.error("Failed to find the virtual servers for end VM");
				}
			}
			// The builder is returned in every case except a timeout.
			return topologyBuilder;
		}
	}

    /**
     * Route rows for one VRF or path node. The list instance is final and only changed through
     * setRouteInfos, which clears it first; passing null or an empty list leaves it empty. The
     * no-argument constructor leaves vrfMk null.
     */
    @VisibleForTesting
    public static final class VRFRouteInfo {
        private ModelKey vrfMk;
        private final List<RouteInfo> routeInfos = Lists.newArrayList();

        public VRFRouteInfo() {}

        /**
         * Used by this class's getRouteInfos and getEvpnOverlayInfo to set the owning key.
         */
        private VRFRouteInfo(ModelKey vrfMk) {
            this.vrfMk = vrfMk;
        }

        public ModelKey getVrfMk() {
            return vrfMk;
        }

        public List<RouteInfo> getRouteInfos() {
            return routeInfos;
        }

        private void setRouteInfos(List<RouteInfo> routeInfos) {
            this.routeInfos.clear();
            if (NullOrEmpty.isFalse(routeInfos)) {
                this.routeInfos.addAll(routeInfos);
            }
        }

        @Override
        public String toString() {
            return "VRFRouteInfo{" +
                    "vrfMk=" + vrfMk +
                    ", routeInfos=" + routeInfos +
                    '}';
        }
    }

    /**
     * Sets the property to true for the first path, forward before reverse, that
     * NavigationLinkHelper accepts, then stops; when none qualifies nothing is written.
     */
    private void checkAndAddNavigationLink(Iterable<Path> fwdPaths, Iterable<Path> revPaths, String key,
                                              TopologyBuilder topologyBuilder, Map<String, String> vrfDevice) {
        NavigationLinkHelper helper = new NavigationLinkHelper(session, searchUtils, customerId);
        for (Path path : fwdPaths) {
            if (helper.isNavigateToNAV(path, vrfDevice)) {
                topologyBuilder.addProperty(key, "true");
                return;
            }
        }
        for (Path path : revPaths) {
            if (helper.isNavigateToNAV(path, vrfDevice)) {
                topologyBuilder.addProperty(key, "true");
                return;
            }
        }
    }

    /**
     * Null or empty errors are ignored; the set removes duplicates across forward and reverse
     * paths.
     */
    private void populateEVPNPathErrors(Set<String> evpnPathErrors, Path fwdPath) {
        String evpnPathError = ((PathContext) fwdPath.getPathContext()).getEvpnPathError();
        if (NullOrEmpty.isFalse(evpnPathError)) {
            evpnPathErrors.add(evpnPathError);
        }
    }

    /**
     * Reloads the policy manager rather than using the field. A customer without BGPEVPN gets
     * nothing, and so does an empty error set.
     */
    private void addEvpnPathErrors(Set<String> errorMessages) throws Exception {
        // Check if the tenant is an EVPN tenant or not
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        // The FeatureManager is built from the freshly loaded policy manager together with the
        // data model resources.
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            if (!NullOrEmpty.isFalse(errorMessages)) {
                return;
            }
            topologyBuilder.addProperty(
                    "EVPN_PATH_ERRORS",
                    CommonUtils.stringSetToJsonString(errorMessages)
            );
        }
    }

    /**
     * Each entry is transformed by toRRFlag before it is serialized. Nothing is
     * added unless BGPEVPN is enabled for this customer.
     */
    private void addVRFRRInfo(Map<String, String> rrInfo) throws Exception {
        // The policy manager and data model are loaded again on each call rather than taken from
        // the field.
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            // Each value is parsed with Boolean.valueOf, so the true strings written by
            // populateEVPNInfo become JSON true; any other string would become false.
            topologyBuilder.addProperty(
                    "vrfToRRs",
                    CommonUtils.objectHashMapToJsonString(Maps.transformEntries(rrInfo,
                            (key, value) -> toRRFlag(key, value)))
            );
        }
    }

    /**
     * Each entry is transformed by toVtepFlag before it is serialized. Nothing is
     * added unless BGPEVPN is enabled for this customer.
     */
    private void addVRFVtepInfo(Map<String, String> vtepInfo) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            // Same conversion as addVRFRRInfo: the stored true strings become JSON booleans.
            topologyBuilder.addProperty(
                    "vrfToVteps",
                    CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vtepInfo,
                            (key, value) -> toVtepFlag(key, value)))
            );
        }
    }

    /**
     * Resolves each endpoint vnic to its VM, leaving null for any other endpoint type, then runs
     * the four vendor-specific lookups on this path. Each lookup catches and logs its own
     * exceptions, so one vendor's error does not stop the others; a failed vnic read here does
     * propagate.
     */
    private void add3rdPartyFirewallContextNodes(NetworkEndpoint begin,
                                                 NetworkEndpoint end,
                                                 Path path,
                                                 List<RouteSegment> segments) throws Exception {
        ModelKey beginVmMk = null;
        if (ModelUtils.isVnic(begin.getModelKey())) {
            // The vnic is read as a NumberedNetworkInterface so its VM key can be derived.
            NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(begin.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            beginVmMk = ModelUtils.getVmForInterface(nic);
        }
        ModelKey endVmMk = null;
        if (ModelUtils.isVnic(end.getModelKey())) {
            NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(end.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            endVmMk = ModelUtils.getVmForInterface(nic);
        }
        addFirewallContextNodeForPANVrf(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForCheckpoint(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForCiscoASA(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForFortinetVrf(beginVmMk, endVmMk, path, segments);
    }

    /**
     * Unknown IP endpoints and non-vnic keys are skipped; a null or empty list gives an immutable
     * empty map. Two endpoints on the same VM leave the later vnic in the map.
     */
    private Map<ModelKey, NumberedNetworkInterface> getVMVnicMap(List<NetworkEndpoint> pathEndPoints) throws Exception {
        if (NullOrEmpty.isTrue(pathEndPoints)) {
            return Collections.emptyMap();
        }
        Map<ModelKey, NumberedNetworkInterface> vmVnicMap = new HashMap<>();
        for (NetworkEndpoint endPoint : pathEndPoints) {
            if (!endPoint.isUnknownIpEp() && ModelUtils.isVnic(endPoint.getModelKey())) {
                NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(endPoint.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                ModelKey vm = ModelUtils.getVmForInterface(nic);
                vmVnicMap.put(vm, nic);
            }
        }
        return vmVnicMap;
    }

    /**
     * Only LOGICAL_ROUTER nodes whose router is physical or ACI are used. The first associated
     * device of a listed switch type supplies EVPN flags, role, fabric as fabricKey_fabricName and
     * device as deviceKey_deviceName, keyed by the VRF key string; a device keyed k1 named leaf-1
     * stores k1_leaf-1. A failure on one node is logged and the loop moves on.
     */
    private void populateVrfProps(Path path, Map<String, String> vrfRoles, Map<String, String> vrfFabric,
                                  Map<String, String> vrfDevice, Map<String, String> vrfVtepInfo,
                                  Map<String, String> vrfRRInfo){
        for (PathComponent pathCommponent : path.getPathNodes()) {
            try {
                PathNode node = (PathNode) pathCommponent;
                // Node ids are model key strings, parsed back into keys here.
                ModelKey nodeMk = ModelKey.create(node.getNode().getId());
                if (isVRF(nodeMk)) {
                    logger.info("Populate Vrf Props for {}", nodeMk);
                    LogicalRouter vrf = (LogicalRouter) session.get(nodeMk,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != vrf && (vrf.isPhysicalRouter() || vrf.isACIRouter())) {
                        // The router device is fetched to reach the switch devices associated with
                        // it.
                        RouterDevice rd = (RouterDevice) session.get(vrf.getRouterDevice().getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        // fetch device to get role
                        if (null != rd) {
                            for (Reference deviceRef : rd.getAssociatedDevices()) {
                                // Only Cisco L3 switch, ACI switch and N5K device references
                                // qualify; others are passed over.
                                if (ObjectType.CISCO_L3SWITCH_DEVICE.getNumber() == deviceRef.getModelKey().getObjectType() ||
                                        ObjectType.ACI_SWITCH.getNumber() == deviceRef.getModelKey().getObjectType() ||
                                        ObjectType.CISCO_N5K_DEVICE.getNumber() == deviceRef.getModelKey().getObjectType()) {
                                    CiscoL3SwitchDevice deviceEntity = (CiscoL3SwitchDevice) session.get(deviceRef.getModelKey(),
                                            BaseCoreEntity.PropertyName._canonical.name()).get();
                                    // EVPN flags are recorded for the matching device even when
                                    // role or fabric are absent.
                                    populateEVPNInfo(vrf, rd, vrfVtepInfo, vrfRRInfo, deviceEntity);
                                    if (null != deviceEntity && null != deviceEntity.getRole()) {
                                        vrfRoles.put(nodeMk.getKey(), deviceEntity.getRole());
                                    }
                                    if (null != deviceEntity && null != deviceEntity.getFabric()) {
                                        // The fabric name is retrieved separately because the
                                        // device holds only a reference to the fabric.
                                        String fabricName = (String) session
                                                .retrieve(deviceEntity.getFabric().getModelKey(), BaseCoreEntity.PropertyName._name.name())
                                                .get();
                                        vrfFabric.put(nodeMk.getKey(), deviceEntity.getFabric().getModelKey().getKey() + "_" + fabricName);
                                    }
                                    if (null != deviceEntity) {
                                        vrfDevice.put(nodeMk.getKey(), deviceEntity.getModelKey().getKey() + "_" + deviceEntity.getName());
                                    }
                                    // Only the first associated device of a matching type is
                                    // considered.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Error in processing pathNode {}", pathCommponent);
                logger.error("Exception is ", e);
            }
        }
    }

    /**
     * Route reflector: any BGP neighbour marked as a route reflector client. VTEP: some
     * neighbour's address families contain exactly evpn, the VRF has a router interface named
     * lo0.0 in any case, and the device has hardware VTEP mappings. Only true is ever stored, so a
     * missing entry means false; errors are logged and leave earlier entries intact.
     */
    private void populateEVPNInfo(LogicalRouter vrf, RouterDevice rd, Map<String, String> vrfVtepInfo,
                                  Map<String, String> vrfRRInfo, CiscoL3SwitchDevice deviceEntity) {
        try {
            boolean isRR = false;
            boolean isEvpn = false;
            boolean isLoopback = false;

            // A router device without router config or BGP config yields no neighbours, so both
            // flags stay false.
            Set<BgpNeighbour> bgpNeighbours = null != rd.getRouterConfig() && null != rd.getRouterConfig().getBgpConfig() ? rd.getRouterConfig().getBgpConfig().getBgpNeighbours() : null;
            for (BgpNeighbour bn : CollectionUtils.emptyIfNull(bgpNeighbours)) {
                if (bn.isRouteReflectorClient()) {
                    isRR = true;
                }
                if (NullOrEmpty.isFalse(bn.getAddressFamilies()) && bn.getAddressFamilies().contains("evpn")) {
                    isEvpn = true;
                }
            }
            // A VRF without router interfaces cannot have the loopback and so never gets the VTEP
            // flag.
            Iterator<Reference> iterator = vrf.getRouterInterfaces() == null ? null : vrf.getRouterInterfaces().iterator();
            while (iterator != null && iterator.hasNext()) {
                Reference riRef = iterator.next();
                RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (ri != null && "lo0.0".equalsIgnoreCase(ri.getName())) {
                    isLoopback = true;
                    break;
                }
            }
            // add to map with key vrf model key --> "true"
            if (isRR) {
                vrfRRInfo.put(vrf.getModelKey().getKey(), "true");
            }

            // All three conditions are needed; for example an EVPN neighbour without the lo0.0
            // interface stores nothing.
            if (isEvpn && isLoopback && NullOrEmpty.isFalse(deviceEntity.getHardwareVTEPMapping()) && deviceEntity.getHardwareVTEPMapping().size() > 0) {
                vrfVtepInfo.put(vrf.getModelKey().getKey(), "true");
            }
        } catch (Exception e) {
            logger.error("Unable to populate EVPN info", e);
        }
    }

    /**
     * For each LOGICAL_ROUTER or DEVICE_DISTRIBUTED_ROUTER node, takes the names of the
     * neighbouring router interface nodes as in and out interfaces. For a path [ri-a, vrf, ri-b]
     * the VRF gets in = ri-a's name and out = ri-b's name; a neighbour of another type or with an
     * empty name leaves that side null. A VRF appearing twice keeps its last entry.
     */
    private Map<ModelKey, InterfaceInfo> getVrfInterfaces(Path path) {
        Map<ModelKey, InterfaceInfo> vrfInterfaces = Maps.newHashMap();
        int i = 0;
        int size = path.getPathNodes().size();
        for (PathComponent pathCommponent : path.getPathNodes()) {
            try {
                PathNode node = (PathNode) pathCommponent;
                ModelKey nodeMk = ModelKey.create(node.getNode().getId());
                if (isVRF(nodeMk) || isDDR(nodeMk)) {
                    InterfaceInfo interfaceInfo = new InterfaceInfo(nodeMk);
                    // The previous node is the candidate incoming interface; the first node of the
                    // path has none.
                    if (i > 0 && path.getPathNodes().get(i-1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i-1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        if (isRouterInterface(riNodeMk)) {
                            String inInfName = (String) session
                                    .retrieve(riNodeMk, BaseCoreEntity.PropertyName._name.name()).get();
                            if (NullOrEmpty.isFalse(inInfName)) {
                                interfaceInfo.inInterface = inInfName;
                            }
                        }
                    }
                    // The next node is the candidate outgoing interface; the last node of the path
                    // has none.
                    if (i < size - 1 && path.getPathNodes().get(i+1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i+1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        if (isRouterInterface(riNodeMk)) {
                            String outInfName = (String) session
                                    .retrieve(riNodeMk, BaseCoreEntity.PropertyName._name.name()).get();
                            if (NullOrEmpty.isFalse(outInfName)) {
                                interfaceInfo.outInterface = outInfName;
                            }
                        }
                    }
                    vrfInterfaces.put(nodeMk, interfaceInfo);
                }
            } catch (Exception e) {
                logger.error("Error in processing pathNode {} at index {}", pathCommponent, i, e);
            }
            // The index advances even when a node fails, keeping get(i - 1) and get(i + 1) aligned
            // with the loop position.
            i++;
        }
        return vrfInterfaces;
    }

    /**
     * Each key pairs an underlay VRF with an overlay VRF; pairs that are not both LOGICAL_ROUTER
     * keys are skipped. For each valid pair both VRFs become graph nodes joined by a one-way edge
     * from overlay to underlay, and a VRFRouteInfo keyed by the overlay VRF carries that pair's
     * single route row. A null or empty map gives an empty list.
     */
    private List<VRFRouteInfo> getEvpnOverlayInfo(Map<Pair<ModelKey, ModelKey>, RouteInfo> evpnRouteInfo) {
        List<VRFRouteInfo> vrfRouteInfos = Lists.newArrayList();
        if (NullOrEmpty.isTrue(evpnRouteInfo)) {
            return vrfRouteInfos;
        }
        try {
            for (Pair<ModelKey, ModelKey> e : evpnRouteInfo.keySet()) {
                ModelKey underlayVrfMk = e.getLeft();
                ModelKey overlayVrfMk = e.getRight();

                if (underlayVrfMk == null || overlayVrfMk == null ||
                    underlayVrfMk.getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE ||
                    overlayVrfMk.getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) {
                    logger.warn("Unexpected pair received key={} value={}", underlayVrfMk, overlayVrfMk);
                    continue;
                }
                graphBuilder.addNode(underlayVrfMk.getKey());
                VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(overlayVrfMk);
                vrfRouteInfo.setRouteInfos(Lists.newArrayList(evpnRouteInfo.get(e)));
                vrfRouteInfos.add(vrfRouteInfo);
                graphBuilder.addNode(overlayVrfMk.getKey());
                graphBuilder.addEdge(overlayVrfMk.getKey(), underlayVrfMk.getKey(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.UNI);
            }
        } catch (Exception e) {
            // An exception stops processing of the remaining pairs but keeps the entries already
            // built.
            logger.error("Couldn't process evpn route information", e);
        }

        return vrfRouteInfos;
    }

    /**
     * Builds one VRFRouteInfo per route. Keys of type AWS_ROUTE_TABLE or AWS_VPN_GATEWAY first
     * contribute their routes with network, next hop and labels but no interface info. Then each
     * VRF or DDR on the path is mapped through getVrf and contributes one entry per route of that
     * VRF, keyed by the path node itself and carrying its InterfaceInfo; a DDR whose distributed
     * router has two routes yields two entries keyed by the DDR.
     */
    private List<VRFRouteInfo> getRouteInfos(Map<ModelKey, InterfaceInfo> vrfInterfaces, SetMultimap<ModelKey, Route> vrfToRoutes) {
        List<VRFRouteInfo> vrfRouteInfos = Lists.newArrayList();
        int i = 0;
        // Add the routes of nodes with object type 621 or 617
        vrfToRoutes.keySet().forEach(vrfMk -> {
            Set<Route> routes = vrfToRoutes.get(vrfMk);
            routes.forEach(r -> {
                // Route table and VPN gateway keys need not appear among the path's VRF
                // interfaces, which is why they get this separate pass.
                if (vrfMk.getObjectType() == ObjectType.AWS_ROUTE_TABLE_VALUE ||
                        vrfMk.getObjectType() == ObjectType.AWS_VPN_GATEWAY_VALUE) {
                    VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(vrfMk);
                    RouteInfo routeInfo = new RouteInfo();
                    if (NullOrEmpty.isFalse(r.getNetwork())) {
                        routeInfo.setNetwork(r.getNetwork());
                    }
                    if (NullOrEmpty.isFalse(r.getNextHop())) {
                        routeInfo.setNextHop(r.getNextHop());
                    }
                    if (null != r.getVpnLabel()) {
                        routeInfo.setVpnLabel(r.getVpnLabel());
                    }
                    if (null != r.getTransportLabel()) {
                        routeInfo.setTransportLabel(r.getTransportLabel());
                    }
                    vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                    vrfRouteInfos.add(vrfRouteInfo);
                }
            });
        });
        for (Map.Entry<ModelKey, InterfaceInfo> vrfInterface : vrfInterfaces.entrySet()) {
            try {
                ModelKey nodeMk = vrfInterface.getKey();
                ModelKey vrfMk = getVrf(nodeMk);
                Set<Route> routes = vrfToRoutes.get(vrfMk);
                // A VRF without routes still produces one entry so its interfaces reach the UI.
                if (NullOrEmpty.isTrue(routes)) {
                    logger.info("Route not found for node {} and vrf {} adding only In Interface", nodeMk, vrfMk);
                    VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(nodeMk);
                    RouteInfo routeInfo = new RouteInfo();
                    routeInfo.interfaceInfo = vrfInterface.getValue();
                    vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                    vrfRouteInfos.add(vrfRouteInfo);
                } else {
                    routes.forEach(route -> {
                        VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(nodeMk);
                        RouteInfo routeInfo = new RouteInfo();
                        // An UnknownRoute contributes only the interface info, with no network,
                        // next hop or labels.
                        if (!(route instanceof UnknownRoute)) {
                            routeInfo.setNetwork(route.getNetwork());
                            routeInfo.setNextHop(route.getNextHop());
                            if (null != route.getVpnLabel()) {
                                routeInfo.setVpnLabel(route.getVpnLabel());
                            }
                            if (null != route.getTransportLabel()) {
                                routeInfo.setTransportLabel(route.getTransportLabel());
                            }
                        }
                        routeInfo.interfaceInfo = vrfInterface.getValue();
                        vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                        vrfRouteInfos.add(vrfRouteInfo);
                    });
                }
            } catch (Exception e) {
                // A node whose VRF cannot be found is logged and skipped; the other nodes are
                // still processed.
                logger.error("Error in processing pathNode {} at index {}", vrfInterface, i, e);
            }
            i++;
        }
        return vrfRouteInfos;
    }

    private boolean isVRF(ModelKey nodeMk) {
        return nodeMk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE;
    }

    private boolean isRouterInterface(ModelKey nodeMk) {
        return nodeMk.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE;
    }

    private boolean isDDR(ModelKey nodeMk) {
        return nodeMk.getObjectType() == ObjectType.DEVICE_DISTRIBUTED_ROUTER_VALUE;
    }

    /**
     * A LOGICAL_ROUTER key is its own VRF; a DDR maps to its distributed router, or to itself when
     * the DDR or its reference is missing. Any other key throws, which getRouteInfos catches for
     * that entry.
     */
    private ModelKey getVrf(ModelKey nodeMk) throws Exception {
        if (isVRF(nodeMk)) {
            return nodeMk;
        }
        if (isDDR(nodeMk)) {
            DeviceDistributedRouter ddr = (DeviceDistributedRouter) session
                    .get(nodeMk, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (ddr != null && ddr.getDistributedRouter() != null) {
                return ddr.getDistributedRouter().getModelKey();
            } else {
                return nodeMk;
            }
        }
        throw new RuntimeException("Unable to find vrf for node model key: " + nodeMk);
    }

    /**
     * A firewall-bearing VRF on a path with the keys of the path nodes just before and after it.
     * firewall is filled after construction by whichever helper finds the device; a VRF left with
     * a null firewall gets no rule lookup.
     */
    public static class GenericFirewallVRF {
        ModelKey mk;
        ModelKey ingressInterface;
        ModelKey egressInterface;
        Reference firewall;
        ModelKey device;

        public GenericFirewallVRF(ModelKey mk, ModelKey ingressInterface, ModelKey egressInterface) {
            this.mk = mk;
            this.ingressInterface = ingressInterface;
            this.egressInterface = egressInterface;
        }

        @Override
        public String toString() {
            return "GenericFirewallVRF{" +
                    "mk=" + mk +
                    ", ingressInterface=" + ingressInterface +
                    ", egressInterface=" + egressInterface +
                    ", firewall=" + firewall +
                    '}';
        }

        public Reference getFirewall() {
            return firewall;
        }

        public ModelKey getDevice() {
            return device;
        }
    }

    /**
     * A vnic endpoint is replaced by its VM when the vnic can be read and names one; every other
     * key, including a vnic without a VM, is used unchanged. The ids are set in start, end order.
     */
    private void setIds() throws Exception {
        ModelKey startKey = key1;
        ModelKey endKey = key2;

        if (key1.getObjectType() == ObjectType.VNIC.getNumber()) {
            Vnic vnic = (Vnic) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null && vnic.getVirtualMachine() != null) {
                startKey = vnic.getVirtualMachine().getModelKey();
            }
        }
        if (key2.getObjectType() == ObjectType.VNIC.getNumber()) {
            Vnic vnic = (Vnic) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null && vnic.getVirtualMachine() != null) {
                endKey = vnic.getVirtualMachine().getModelKey();
            }
        }

        graphBuilder.setIds(Arrays.asList(startKey.getKey(), endKey.getKey()));
    }

    /**
     * Takes the VRFs panTopologyHelper finds on the path and looks up rules only for those that
     * hold a firewall, using the IPs of the first segment in the global NAT domain; without such a
     * segment nothing is added. Only the first firewall context returned per VRF becomes a node,
     * and any exception is logged and swallowed so path computation continues.
     */
    private void addFirewallContextNodeForPANVrf(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            Map<ModelKey, PANTopologyHelper.PanVRF> fwdPanVRFs = panTopologyHelper.getPANVRFs(routingPath);
            if (fwdPanVRFs.isEmpty()) {
                return;
            }
            RouteSegment rs = null;
            // The first segment in the global NAT domain supplies the IPs for the rule query;
            // later matching segments are ignored.
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Pan VRFs in fwd path {}", fwdPanVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();

            for (PANTopologyHelper.PanVRF panVRF : fwdPanVRFs.values()) {
                logger.debug("FWD PAN VRF {}", panVRF);
                if (panTopologyHelper.vrfContainsFirewall(panVRF)) {
                    vrfFWRulesMap.put(panVRF.mk, panTopologyHelper.getApplicableFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), panVRF));
                }
            }
            for (ModelKey panVRF : fwdPanVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(panVRF);
                // VRFs without rules, including those whose firewall check failed, get no node.
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdPanVRFs.get(panVRF).firewall;
                    if(firewallRef !=null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), panVRF);
                        if (!fwContexts.isEmpty()) {
                            // Only one context is drawn, so with several the choice depends on the
                            // set's iteration order.
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for panVRF {}", panVRF);
                        }
                    }

                }
            }

        } catch (Exception ex) {
            logger.error("Exception occurred in adding pan firewall context", ex);
        }

    }

    /**
     * Same flow as addFirewallContextNodeForPANVrf, but the VRFs come from getCheckpointVRFs and
     * the rules from getApplicableFWRulesCheckpoint, queried only for VRFs whose device has a
     * firewall.
     */
    private void addFirewallContextNodeForCheckpoint(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments){
        try {
            Map<ModelKey, GenericFirewallVRF> fwdCheckpointVRFs = getCheckpointVRFs(routingPath);
            if (fwdCheckpointVRFs.isEmpty()) {
                return;
            }
            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Checkpoint VRFs in fwd path are: {}", fwdCheckpointVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF checkpointVRF : fwdCheckpointVRFs.values()) {
                if (checkpointVRF.firewall != null) {
                    vrfFWRulesMap.put(checkpointVRF.mk,
                            getApplicableFWRulesCheckpoint(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), checkpointVRF));
                }
            }
            for(ModelKey cpVRFMk : fwdCheckpointVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(cpVRFMk);
                logger.info("firewall Rules {} for checkpoint vrf {}", fwRules, cpVRFMk);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdCheckpointVRFs.get(cpVRFMk).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), cpVRFMk);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for checkpoint vrf {}", cpVRFMk);
                        }
                    }
                }
            }
        }catch(Exception ex){
            logger.error("Exception occurred in adding checkpoint firewall context", ex);
        }
    }

    /**
     * Queries the enabled rules between the two IPs on this VRF's firewall. The VRF's firewall
     * must be non-null, which the caller checks before calling.
     */
    private Set<ModelKey> getApplicableFWRulesCheckpoint(String ip1, String ip2, GenericFirewallVRF checkpointVRF) throws Exception {
        String queryFwd =  String.format("checkpoint policy where source ip = '%s' and destination ip = '%s' and firewall.modelKey = '%s' and disabled = false", ip1, ip2, checkpointVRF.firewall.getModelKey());
        Set<ModelKey> rules = firewallHelper.runQuery(queryFwd);
        logger.info("Query For Check Point Rules :: [{}] , Results Size [{}]",queryFwd,rules.size());
        return rules;
    }

    /**
     * Scans the inner path nodes for LOGICAL_ROUTER entities with the CHECKPOINT_ROUTER subtype,
     * taking the nodes just before and after as ingress and egress whatever their type. An
     * exception stops the scan but still returns the VRFs found so far.
     */
    private Map<ModelKey, GenericFirewallVRF> getCheckpointVRFs(Path fwdPath) {
        Map<ModelKey, GenericFirewallVRF> checkpointVRFMap = new HashMap<>();
        try {
            List<PathComponent> pathNodes = fwdPath.getPathNodes();
            // The first and last nodes are never examined, which keeps pathNodes.get(i - 1) and
            // pathNodes.get(i + 1) within bounds.
            for (int i = 1; i < pathNodes.size()-1; i++) {
                PathNode pathNode = (PathNode) pathNodes.get(i);
                // Nodes whose property bag carries dumyDDR are skipped before any session lookup.
                if(pathNode.getPropertyBag().getProperty("dumyDDR") != null){
                    continue;
                }
                ModelKey pathMK = ModelKey.create(pathNode.getNode().getId());
                if (pathMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                    IEntity vrf = (IEntity) session.get(pathMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (vrf.getSubTypesEnum().contains(ObjectType.CHECKPOINT_ROUTER)) {
                        PathNode incomingRI = (PathNode) pathNodes.get(i - 1);
                        ModelKey ingressRIMK = ModelKey.create(incomingRI.getNode().getId());
                        PathNode egressRI = (PathNode) pathNodes.get(i + 1);
                        ModelKey egressRIMK = ModelKey.create(egressRI.getNode().getId());
                        GenericFirewallVRF checkpointVRF = createCheckpointVRF(pathMK, ingressRIMK, egressRIMK);
                        checkpointVRFMap.put(pathMK, checkpointVRF);
                    }
                }
            }
        }catch(Exception ex){
            logger.error("Exception occurred in adding firewall context for Checkpoint physical firewalls", ex);

        }
        return checkpointVRFMap;
    }

    /**
     * Walks routerDevice.associatedDevices from the VRF and keeps the first device that is a
     * generic firewall device or device group with a firewall; without a match the VRF keeps a
     * null firewall.
     */
    private GenericFirewallVRF createCheckpointVRF(ModelKey vrfMK, ModelKey ingressRIMK, ModelKey egressRIMK) throws Exception {
        GenericFirewallVRF checkpointVRF = new GenericFirewallVRF(vrfMK, ingressRIMK, egressRIMK);
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(checkpointVRF.mk.getKey())
                .rel("routerDevice.associatedDevices")
                .filterFunction((vertex) -> isGenericFirewallDeviceWithFirewall((Vertex) vertex)).build();
        if(processor.hasNext()) {
            IEntity device = (IEntity) processor.next().getRawElement();
            if (device instanceof GenericFirewallDeviceData) {
                checkpointVRF.firewall = ((GenericFirewallDeviceData) device).getFirewall();
            } else if (device instanceof GenericFirewallDeviceGroupData) {
                checkpointVRF.firewall = ((GenericFirewallDeviceGroupData) device).getFirewall();
            }
        }
        return checkpointVRF;
    }

    /**
     * Same flow as the other vendor methods, with a fresh CiscoASATopologyHelper per call
     * supplying both the VRFs and the applicable rules.
     */
    public void addFirewallContextNodeForCiscoASA(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            CiscoASATopologyHelper asaHelper = new CiscoASATopologyHelper(session, searchUtils, modelGraph);
            Map<ModelKey, GenericFirewallVRF> asaVrfMap = asaHelper.getCiscoASAVRFs(routingPath);
            if (asaVrfMap.isEmpty()) {
                return;
            }

            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("ASA VRFs in fwd path are: {}", asaVrfMap);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF asaVRF : asaVrfMap.values()) {
                if (asaVRF.firewall != null) {
                    vrfFWRulesMap.put(asaVRF.mk,
                            asaHelper.getApplicableCiscoASAFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), asaVRF));
                }
            }

            for (ModelKey asaVrfMk : asaVrfMap.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(asaVrfMk);
                logger.info("firewall Rules {} for ASA vrf {}", fwRules, asaVrfMk);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = asaVrfMap.get(asaVrfMk).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), asaVrfMk);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for ASA vrf {}", asaVrfMk);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occurred in adding ASA firewall context", ex);
        }
    }

    /**
     * Returns at once unless the FORTINET feature is enabled for this customer; otherwise follows
     * the same flow as the other vendor methods through fortinetTopologyHelper. It reads the
     * policyManager field, so it relies on call() having loaded it.
     */
    private void addFirewallContextNodeForFortinetVrf(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            // This FeatureManager is built from the policy manager alone, without a data model.
            FeatureManager featureManager = FeatureManager.createFrom(policyManager);
            if (!featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.FORTINET)) {
                logger.info("Fortinet feature not supported, skipping VRF fetch.");
                return;
            }
            Map<ModelKey, GenericFirewallVRF> fwdFortinetVRFs = fortinetTopologyHelper.getFortinetVRFs(routingPath);
            if (fwdFortinetVRFs.isEmpty()) {
                return;
            }
            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Fortinet VRFs in fwd path {}", fwdFortinetVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF fortinetVRF : fwdFortinetVRFs.values()) {
                if (fortinetVRF.firewall != null) {
                    vrfFWRulesMap.put(fortinetVRF.mk, fortinetTopologyHelper.getApplicableFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), fortinetVRF));
                }
            }
            for (ModelKey fortinetVRF : fwdFortinetVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(fortinetVRF);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdFortinetVRFs.get(fortinetVRF).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), fortinetVRF);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for fortinetVRF {}", fortinetVRF);
                        }
                    }

                }
            }

        } catch (Exception ex) {
            logger.error("Exception occurred in adding fortinet firewall context", ex);
        }

    }

    /**
     * Each key is mapped to a VM: a VM key directly, an AWS interface or vnic through its VM
     * reference. An unknown IP or LB virtual server key gets its own node instead, and keys of
     * other types add nothing.
     */
    private void addEndPointsToGraph() throws Exception {
        List<ModelKey> vmModelKeys = new ArrayList<>();

        if (ModelUtils.isVirtualMachine(key1)) {
            vmModelKeys.add(key1);
        } else if (ModelUtils.isAWSInterface(key1)) {
            AwsInterface awsInterface = (AwsInterface) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(awsInterface.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isVnic(key1)) {
            Vnic vnic = (Vnic) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(vnic.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isUnknownIp(key1)) {
            addUnknownIpAddressNode(key1);
        } else if (ModelUtils.isLBVirtualServer(key1)) {
            addLBVirtualServerNode(key1);
        }

        if (ModelUtils.isVirtualMachine(key2)) {
            vmModelKeys.add(key2);
        } else if (ModelUtils.isAWSInterface(key2)) {
            AwsInterface awsInterface = (AwsInterface) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(awsInterface.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isVnic(key2)) {
            Vnic vnic = (Vnic) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(vnic.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isUnknownIp(key2)) {
            addUnknownIpAddressNode(key2);
        } else if (ModelUtils.isLBVirtualServer(key2)) {
            addLBVirtualServerNode(key2);
        }

        addVMsToGraph(vmModelKeys);
    }

    /**
     * Every VM gets its vnics fetched. A VM for which isVMNetworkManagedByNSXT holds is drawn by
     * processVMFromNSXT and gets no host or VPC lookup; otherwise an AWS_INSTANCE fetches its vpc
     * and any other VM its host. Null keys are skipped, and a failed wait is logged rather than
     * thrown.
     */
    private void addVMsToGraph(Iterable<ModelKey> vms) {
        List<Future<List<ModelVertex>>> futures = new ArrayList<>();
        for (ModelKey vmKey : vms) {
            if (vmKey != null) {
                futures.add(process(vmKey, "vnics"));
                if(vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmKey)){
                    vmToVMTopologyUtils.processVMFromNSXT(modelGraph, graphBuilder, vmKey);
                    continue;
                }
                if (isCloudVM(vmKey)) {
                    futures.add(process(vmKey, "vpc"));
                } else {
                    futures.add(process(vmKey, "host"));
                }
            }
        }
        try {
            Await.result(FutureUtils.successfulAsList(futures), Duration.Inf());
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
        }

    }

    /**
     * Only AWS_INSTANCE keys count as cloud VMs.
     */
    private boolean isCloudVM(ModelKey vmKey){
        return vmKey.getObjectType() == ObjectType.AWS_INSTANCE_VALUE;
    }

    /**
     * Returns null for a path without nodes, which the callers drop. Otherwise a
     * PathComputationFunction runs on the executor; concurrent runs share pathEntitiesMap, which
     * both callers create as a concurrent map.
     */
    private Future<Path> processPath(Path routingPath, NetworkEndpoint dest, UIPathResolverFactory uiPathResolverFactory, Map<String, IEntity> pathEntitiesMap) throws Exception {
        Future<Path> logicalPathFuture = null;
        if (!routingPath.getPathNodes().isEmpty()) {
            logger.info("Scheduling computation of logical path...");
            logicalPathFuture = Futures.<Path>future(() -> new PathComputationFunction(modelGraph, vmToVMTopologyUtils, routingPath, session, dest, uiPathResolverFactory, hybridConnectionPathResolverFactory, pathEntitiesMap).compute(), ExecutionContexts.fromExecutor(executor));
        }
        return logicalPathFuture;
    }

    /**
     * Processes each node of the path according to its object type.
     *
     * @param path
     * @param vmVnicMap
     * @return the futures of the relation lookups started for the path nodes
     * @throws Exception
     */
    private List<Future<List<ModelVertex>>> processLogicalPath(
        Path path, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) throws Exception {
        // Relation lookups started below; the caller combines and awaits them.
        List<Future<List<ModelVertex>>> futures = new ArrayList<>();

        // Switch ports are handled after the loop because processSwitchPort links a port straight
        // to its transport node only when that node is already in the graph, which the processing
        // of other nodes on this path can add.
        List<ModelKey> switchPorts = new ArrayList<>();
        // Keys of all path nodes, including dummy DDR and multi-path nodes, so
        // processLayer2Networks can search the whole path around a switch.
        final List<ModelKey> pathNodesMks = path.getPathNodes().stream()
            .map(pathComponent -> ModelKey.create(((PathNode) pathComponent).getNode().getId()))
            .collect(Collectors.toList());

        // Traverse all path nodes
            for (PathComponent pc : path.getPathNodes()) {
                if (pc instanceof PathNode) {
                    PathNode pn = (PathNode) pc;
                    // Dummy DDR nodes are skipped
                    if (pn.getNode().getPropertyBag().getProperty("dumyDDR") != null) {
                        logger.info("In processLogicalPath, skipping processing of Dummy DDR node {}", pn.getNode());
                        continue;
                    }

                    ModelKey key = ModelKey.create(pn.getNode().getId());
                    logger.info("Processing Path Node {}", key);

                    // Dispatch on the node's type: relation lookups run asynchronously through
                    // process, while logical routers, AWS interfaces, layer 2 networks and
                    // placeholder nodes are handled synchronously on this thread.
                    switch (ObjectType.valueOf(key.getObjectType())) {
                        case AWS_INSTANCE:
                            futures.add(process(key, "vpc"));
                            futures.add(process(key, "vnics"));
                            break;

                        // A VM always gets its vnics; its host is fetched only when the VM is not
                        // an endpoint whose vnic sits on an NSXT or policy segment, and in those
                        // two cases the matching helper is called instead.
                        case VM:
                            futures.add(process(key, "vnics"));
                            if (isEndPointManagedByNSXT(key, vmVnicMap)) {
                                vmToVMTopologyUtils.processVMFromNSXT(modelGraph, graphBuilder, key);
                            } else if (isEndPointManagedByPolicy(key, vmVnicMap)) {
                                vmToVMTopologyUtils.processVMFromPolicy(modelGraph, graphBuilder, key);
                            } else {
                                futures.add(process(key, "host"));
                            }
                            break;
                        // Nothing is added here for vnic and host logical port nodes.
                        case VNIC:
                        case HOST_LPORT:
                            break;
                        case AWS_INTERFACE:
                            processAWSInterface(key);
                            break;
                        case AWS_ROUTE_TABLE:
                            futures.add(process(key, "vpc"));
                            break;

                        case AWS_VPN_GATEWAY:
                            futures.add(process(key, "vpcs"));
                            break;

                        case AWS_INTERNET_GATEWAY:
                            futures.add(process(key, "vpcs"));
                            break;

                        case AWS_VPC_PEERING_CONNECTION:
                            graphBuilder.addNode(key.getKey());
                            break;

                        // Besides its host and portgroups, the switch is linked to one layer 2
                        // network chosen with the help of the whole path.
                        case VMWARE_HOST_DEVICE_L2_SWITCH:
                            futures.add(process(key, "host"));
                            futures.add(process(key, "distributedVirtualPortgroup"));
                            futures.add(process(key, "standardPortgroup"));
                            processLayer2Networks(key, pathNodesMks);
                            break;

                        case ROUTER_INTERFACE:
                            // A router interface brings in its router.
                            futures.add(process(key, "router"));
                            break;

                        case DEVICE_DISTRIBUTED_ROUTER:
                            // A DDR brings in its host and its distributed router.
                            futures.add(process(key, "host"));
                            futures.add(process(key, "distributedRouter"));
                            break;

                        // Runs synchronously and can throw a RuntimeException, for example for an
                        // edge router without edge VMs, which aborts processLogicalPath and
                        // reaches the catch block of call().
                        case LOGICAL_ROUTER:
                            processLogicalRouter(key);
                            break;

                        case SWITCH_PORT:
                            switchPorts.add(key);
                            break;

                        case IPSEC_VPN_TUNNEL:
                            graphBuilder.addNode(key.getKey());
                            break;
                        // Only NUM_VIFS is carried over from the path node's properties.
                        case VMC_AWS_DX_CONNECTION:
                            PropertyBag properties = new PropertyBag();
                            properties.setProperty("NUM_VIFS", pn.getNode().getPropertyBag().getProperty(
                                "NUM_VIFS"));
                            graphBuilder.addNode(key.getKey(), properties);
                            break;
                        case UNKNOWN_ENTITY:
                            addUnknownNode(key);
                            break;
                        case ENDPOINT_IP_ENTITY:
                        case UNKNOWN_IP_ADDRESS:
                            addUnknownIpAddressNode(key);
                            break;
                        case VIRTUAL_SERVER:
                            addLBVirtualServerNode(key);
                            break;
                        case KUBERNETES_POD:
                            // A pod brings in its CIF and its node, then processK8sPod is called
                            // synchronously for it.
                            futures.add(process(key, "cif"));
                            futures.add(process(key, "nodeRef"));
                            vmToVMTopologyUtils.processK8sPod(modelGraph, graphBuilder, key, session);
                            break;

                        // The returned future completes once the node's chains are drawn; the node
                        // itself is removed from the path later by filterMultiPathNode.
                        case MULTI_PATH_NODE:
                            futures.add(processMultiPathNode(pn.getNode()));
                            break;
                        case VELOCLOUD_GATEWAY:
                        case VELOCLOUD_EDGE:
                            graphBuilder.addNode(key.getKey());
                            break;
                        case ARISTA_HARDWARE_VTEP_L2_BRIDGE:
                            futures.add(process(key, "hardwareVTEP"));
                            break;
                        case VMKNIC:
                            futures.add(process(key, "server"));
                            break;
                        // Types not listed are logged and left out of the graph.
                        default:
                            logger.error("Unknown object type in path node key {}", key);
                            break;
                    }
                }
            }

        processSwitchPort(switchPorts, futures);
        filterMultiPathNode(path);
        return futures;
    }

    /**
     * When the port's device leads to a transport node already in the graph, the port is linked to
     * it directly; otherwise the port's device relation is fetched asynchronously.
     */
    private void processSwitchPort(List<ModelKey> switchPorts, List<Future<List<ModelVertex>>> futures) {
        for (ModelKey key : switchPorts) {
            graphBuilder.addNode(key.getKey());
            Reference tn = (Reference) entityUtils.getRelatedObject(modelGraph, key,
                "device.nodes->transportNode", Reference.class);
            String tnMk = tn == null ? null : tn.getModelKey().getKey();
            if (tnMk != null && graphBuilder.isNodeExist(tnMk)) {
                logger.info("adding edge between pnic {} and tn {}", key, tn.getModelKey());
                graphBuilder.addNode(tnMk);
                graphBuilder.addUndirectedEdge(key.getKey(), tnMk);
            } else {
                futures.add(process(key, "device"));
            }
        }
    }

    /**
     * Removes entries in place, so the path must hold a modifiable list.
     */
    private void filterMultiPathNode(Path path) {
        //remove multi path nodes from the path
        Iterables.removeIf(path.getPathNodes(),
            pathComponent -> shouldRemovePathNode(pathComponent)
        );
    }

    private static boolean shouldRemovePathNode(PathComponent pathnode) {
        if (!(pathnode instanceof PathNode)) {
            return false;
        }
        PathNode pn = (PathNode) pathnode;
        return pn != null
            && pn.getNode() != null
            && pn.getNode().getData() instanceof MultiPathNode;
    }

    /**
     * With no via entities, draws one directed edge from source to destination. Otherwise each via
     * chain becomes directed edges from the source through the chain to the destination; vias [[a,
     * b], [c]] give s->a, a->b, b->d and s->c, c->d. Source and destination nodes are added only
     * when missing, and the future always yields an empty list.
     */
    private Future<List<ModelVertex>> processMultiPathNode(Node node) {
        return Futures.future(() -> {
            MultiPathNode multiPathNode = (MultiPathNode) node.getData();
            Reference sourceNode = multiPathNode.getSourceNode();
            Reference destNode = multiPathNode.getDestNode();
            List<List<Reference>> viaEntities = multiPathNode.getViaEntities();
            logger.info("Processing Multi Path Node with source {}, dest {}, viaEntities {}",
                sourceNode, destNode, viaEntities);
            if (NullOrEmpty.isTrue(viaEntities)) {
                if (!graphBuilder.isNodeExist(sourceNode.getModelKey().getKey())) {
                    graphBuilder.addNode(sourceNode.getModelKey().getKey());
                }
                if (!graphBuilder.isNodeExist(destNode.getModelKey().getKey())) {
                    graphBuilder.addNode(destNode.getModelKey().getKey());
                }
                graphBuilder.addDirectedEdge(sourceNode.getModelKey().getKey(), destNode.getModelKey().getKey());
                return Collections.emptyList();
            }

            for (List<Reference> vias : viaEntities) {
                String first = vias.get(0).getModelKey().getKey();
                graphBuilder.addNode(first);
                String curr = first;
                for (int i = 1; i < vias.size(); i++) {
                    String next = vias.get(i).getModelKey().getKey();
                    graphBuilder.addNode(next);
                    graphBuilder.addDirectedEdge(curr, next);
                    curr = next;
                }
                if (!graphBuilder.isNodeExist(sourceNode.getModelKey().getKey())) {
                    graphBuilder.addNode(sourceNode.getModelKey().getKey());
                }
                graphBuilder.addDirectedEdge(sourceNode.getModelKey().getKey(), first);
                if (!graphBuilder.isNodeExist(destNode.getModelKey().getKey())) {
                    graphBuilder.addNode(destNode.getModelKey().getKey());
                }
                graphBuilder.addDirectedEdge(curr, destNode.getModelKey().getKey());
            }
            return Collections.emptyList();
        }, ExecutionContexts.fromExecutor(executor));
    }

    /**
     * Adds the AWS interface node and links its subnet and vpc.
     *
     * @param interfaceKey
     */
    private void processAWSInterface(ModelKey interfaceKey) {
        logger.info("Adding node {}", interfaceKey);
        graphBuilder.addNode(interfaceKey.getKey());

        //then layer2network (subnet)
        Map<String, List<Vertex>> map = new HashMap<>();
        // One traversal collects the interface's layer 2 network under l2n and that network's vpc
        // under vpc.
        Processor<Vertex, Vertex> p = new PathProcessorBuilder(modelGraph)
            .start(interfaceKey.getKey())
            .rel("layer2Network").store("l2n", map)
            .rel("->vpc").store("vpc", map)
            .build();
        graphProgramHelper.process(p, graphBuilder, false);
        final List<Vertex> subnets = map.get("l2n");
        final List<Vertex> vpc = map.get("vpc");
        // Only when both were found are the first subnet and first vpc linked to each other and
        // the interface linked to the vpc.
        if (NullOrEmpty.isFalse(subnets) && NullOrEmpty.isFalse(vpc)) {
            ModelKey subnetMk = ((ModelVertex) subnets.get(0)).getModelKey();
            ModelKey vpcMk = ((ModelVertex) vpc.get(0)).getModelKey();
            graphBuilder.addNode(subnetMk.getKey());
            graphBuilder.addNode(vpcMk.getKey());
            graphBuilder.addUndirectedEdge(subnetMk.getKey(), vpcMk.getKey());
            graphBuilder.addUndirectedEdge(interfaceKey.getKey(), vpcMk.getKey());
        }
    }

    /**
     * True only when the VM is an endpoint in vmVnicMap and its vnic's layer 2 network is an
     * NSXT_L2_NETWORK; VMs on the path that are not endpoints always give false.
     */
    @VisibleForTesting
    boolean isEndPointManagedByNSXT(ModelKey vmKey, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) {
        if (NullOrEmpty.isTrue(vmVnicMap) || !vmVnicMap.containsKey(vmKey)) {
            return false;
        }
        NumberedNetworkInterface nic = vmVnicMap.get(vmKey);
        if (nic != null && nic.getModelKey().getObjectType() == ObjectType.VNIC_VALUE
            && nic.getLayer2Network() != null
            && nic.getLayer2Network().getModelKey().getObjectType()
            == ObjectType.NSXT_L2_NETWORK_VALUE) {
            logger.info("VNIC is managed by NSX-T {}", nic.getModelKey().getKey());
            return true;
        }
        return false;
    }

    /**
     * Same test as isEndPointManagedByNSXT, but for a POLICYMANAGER_SEGMENT layer 2 network.
     */
    @VisibleForTesting
    boolean isEndPointManagedByPolicy(ModelKey vmKey, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) {
        if (NullOrEmpty.isTrue(vmVnicMap) || !vmVnicMap.containsKey(vmKey)) {
            return false;
        }
        NumberedNetworkInterface nic = vmVnicMap.get(vmKey);
        if (nic != null && nic.getModelKey().getObjectType() == ObjectType.VNIC_VALUE
            && nic.getLayer2Network() != null
            && nic.getLayer2Network().getModelKey().getObjectType()
            == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
            logger.info("VNIC is managed by Policy {}", nic.getModelKey().getKey());
            return true;
        }
        return false;
    }

    /**
     * The UI object is converted from a fresh UnknownEntity for the key's customer rather than
     * read from the session, so it carries no stored details.
     */
    private void addUnknownNode(ModelKey key) {
        Node node = new Node(key.getKey(), new PropertyBag());
        final Class<PelvanixBaseUiObject>
            uiClass = TransformFunctionLibrary.getObjectTypeUiClassMap().get(ObjectType.UNKNOWN_ENTITY.getNumber());
        final UnknownEntityUI unknownEntityUI = (UnknownEntityUI)
            TransformFunctionLibrary.convertCanonicalObjectToUiObject(uiClass, key.getCustomerId(), entitySource)
                .apply(new UnknownEntity(key.getCustomerId()));
        ListView listView = new ListView();
        listView.setConfig(unknownEntityUI);
        node.setData(listView);
        graphBuilder.addNode(node);
    }

    /**
     * The node's data is built directly from the key; nothing is read from the session.
     */
    private void addUnknownIpAddressNode(ModelKey key) {
        Node node = new Node(key.getKey(), new PropertyBag());
        UnknownEntityUI unknownEntityUI = new UnknownEntityUI();
        unknownEntityUI.setModelKey(key.getKey());
        // An object id of 0 stands for the Internet, otherwise it is the IP address
        String name = "";
        if (key.getObjectId() == 0) {
            name = "Internet";
        } else {
            // Other object ids go through longToIp, the same conversion call() applies to an
            // unknown destination key.
            long ipLong = key.getObjectId();
            name = IpAddressUtils.longToIp(ipLong);
        }
        unknownEntityUI.setName(name);
        ListView listView = new ListView();
        listView.setConfig(unknownEntityUI);
        node.setData(listView);
        graphBuilder.addNode(node);
    }

    /**
     * Sets LB_ROUTE_INFO only when begin or end, checked in that order, is a virtual server NIC.
     * The value is GATEWAY=> with begin's next hop or DIRECT, then, when the pool is found, a
     * newline and LB_ALGO=> with the pool's method. A pool lookup failure is logged and leaves
     * only the gateway line.
     */
    private void addLBRouteInfo(Path path, NetworkEndpoint begin, NetworkEndpoint end) throws Exception {
        //if one of them is VS then set the route info on the path
        LBCoreVirtualServer vs = null;
        ModelKey vsNicKey = null;
        if (ModelUtils.isVSNic(begin.getModelKey())) {
            vsNicKey = begin.getModelKey();
        } else if (ModelUtils.isVSNic(end.getModelKey())) {
            vsNicKey = end.getModelKey();
        }
        if (vsNicKey != null) {
            VirtualServerNIC nic = (VirtualServerNIC)
                session.get(vsNicKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            vs = (LBCoreVirtualServer)
                session.get(nic.getVsRef().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }

        if (null != vs) {
            String lbRouteString = "";
            lbRouteString = "GATEWAY=>" + ((begin.getNextHop() != null) ? begin.getNextHop() : "DIRECT");
            try {
                LBCorePool lbCorePool = (LBCorePool)
                    session.get(vs.getPool().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null != lbCorePool) {
                    lbRouteString += "\nLB_ALGO=>" + lbCorePool.getLbMethod().toString();
                }
            } catch (Exception e) {
                logger.error("Failed to find LBCorePool for {}", vs.getModelKey());
            }
            logger.info("Setting property LB_ROUTE_INFO as {}", lbRouteString);
            path.getPropertyBag().setProperty("LB_ROUTE_INFO", lbRouteString);
        } else {
            logger.info("failed to find endpoint to use {}, {}", begin, end);
        }

    }

    /**
     * Method to add vip node to the graph
     */
    private void addLBVirtualServerNode(ModelKey key) {
        // Builds a UI node for a load balancer virtual server with its addresses, port, types,
        // algorithm and one target entry per pool member. Any failure before the node is added
        // leaves a placeholder node named VirtualServer, and vsNodeAdded stops a second add when a
        // later step fails.
        logger.info("in addLBVirtualServerNode for {}, {}", key, this.key2);
        Node node = new Node(key.getKey(), new PropertyBag());
        // Node to be sent to the UI
        LBVirtualServerEntityUI virtualServerEntityUI = new LBVirtualServerEntityUI();
        virtualServerEntityUI.setModelKey(key.getKey());
        boolean vsNodeAdded = false;

        try {
            LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer) session.get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == lbCoreVirtualServer) {
                logger.error("Address {} is supposed to be of a load balancer VIP, but failed to find an object for the same", key);
                // Thrown inside the try, so it also ends in the placeholder node rather than
                // leaving the method.
                throw new PathComputationException(5000, "Unable to determine path");
            }
            // The destination address is shown as a /32.
            IpV4Address address = (IpV4Address) IpAddress.create(lbCoreVirtualServer.getDestIP().getIpAddress(), 32);
            virtualServerEntityUI.setName(lbCoreVirtualServer.getName());
            IpAddressUI destIpAddrUI = new IpAddressUI();
            destIpAddrUI.setIpAddress(address.getIpAddress());
            virtualServerEntityUI.setDestIP(destIpAddrUI);
            // get the source IP from the virtual server
            IpAddressUI sourceIpAddrUI = new IpAddressUI();
            sourceIpAddrUI.setIpAddress(lbCoreVirtualServer.getSourceIP().getIpAddress());
            virtualServerEntityUI.setSourceIP(sourceIpAddrUI);
            virtualServerEntityUI.setServicePort(lbCoreVirtualServer.getServicePort());
            virtualServerEntityUI.setLbType(lbCoreVirtualServer.getLbType());
            virtualServerEntityUI.setLbDeviceType(lbCoreVirtualServer.getLbDeviceType());
            //get the LBCorePool
            LBCorePool lbCorePool = (LBCorePool) session.get(lbCoreVirtualServer.getPool().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null != lbCorePool) {
                logger.info("Found lbCorePool {}", lbCorePool.getObjectGuid());
                virtualServerEntityUI.setLoadBalancedAlgo(lbCorePool.getLbMethod());
                // get the pool members, process each one of them, and get the service node as well
                List<ModelKey> poolMemberMKs = lbCorePool.getPoolMembers().stream().map(pm -> pm.getModelKey()).collect(Collectors.toList());
                Iterable<IEntity> poolMemberEntities = sessionUtils.getEntities(poolMemberMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
                for (IEntity pmEntity : poolMemberEntities) {
                    logger.info("Pool member entity: {}", pmEntity.getName());
                    LBCorePoolMember lbCorePoolMember = (LBCorePoolMember) pmEntity;
                    Map<String, String> pmFields = new HashMap<>();
                    pmFields.put("name", lbCorePoolMember.getName());
                    pmFields.put("modelKey", lbCorePoolMember.getModelKey().toString());
                    pmFields.put("pm_port", String.valueOf(lbCorePoolMember.getServicePort()));
                    pmFields.put("pm_state", lbCorePoolMember.getState().toString());
                    if (null != lbCorePoolMember.getLbServiceNode()) {
                        logger.info("lb service node is not null {}", lbCorePoolMember.getLbServiceNode().getObjectGuid());
                        LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) session.get(lbCorePoolMember.getLbServiceNode().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (null != lbCoreServiceNode) {
                            //check if this has vm reference!
                            String epType = lbCoreServiceNode.getVmRef() != null ? "VM" : "Physical Server";
                            pmFields.put("ep_type", epType);
                            // ep_name starts as the service node's IP, or an empty string, and is
                            // replaced by the VM name when one is known.
                            String epName = (lbCoreServiceNode.getIpAddress() != null ? lbCoreServiceNode.getIpAddress().getIpAddress() : "");
                            if (lbCoreServiceNode.getVmRef() != null) {
                                pmFields.put("ep_mk", lbCoreServiceNode.getVmRef().getModelKey().toString());
                                // get the name from the vmRef, as these ones seem to have it
                                if (NullOrEmpty.isTrue(lbCoreServiceNode.getVmRef().getName())) {
                                    logger.info("trying to get name for VM {}", lbCoreServiceNode.getVmRef().getModelKey());
                                    String vmName = (String) session.retrieve(lbCoreServiceNode.getVmRef().getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                                    if (null != vmName) {
                                        logger.info("Got VM name as: {}", vmName);
                                        epName = vmName;
                                    } else {
                                        logger.info("failed to get vm name for {}, using the IP address", lbCoreServiceNode.getVmRef().getModelKey());
                                    }
                                } else {
                                    logger.info("service node ref has the vm name, using it");
                                    epName = lbCoreServiceNode.getVmRef().getName();
                                }
                            } else {
                                // Physical servers get NONE as ep_mk.
                                pmFields.put("ep_mk", "NONE");
                            }
                            pmFields.put("ep_name", epName);
                        }
                    } else {
                        logger.info("No service node info for {}", lbCorePoolMember.getLbServiceNode());
                    }
                    logger.info("Adding info for {}: {}", lbCorePoolMember.getName(), pmFields);
                    virtualServerEntityUI.addTargetInfo(lbCorePoolMember.getName(), pmFields);
                }
            } else {
                logger.info("Didnt find pool information for {}, returning whatever info we have", lbCoreVirtualServer.getPool().getModelKey());
            }
            ListView listView = new ListView();
            listView.setConfig(virtualServerEntityUI);
            node.setData(listView);
            graphBuilder.addNode(node);
            vsNodeAdded = true;
            // For NSXV devices the virtual server is also linked to a host: LB device, its logical
            // router, the router device, the first associated device as the edge, the edge's
            // active VM and that VM's host.
            if (lbCoreVirtualServer.getLbDeviceType().equals(GLBDeviceType.NSXV)) {
                //search for NSX device, get the host and add that as a neighbour to the node
                // get the LBDevice
                Reference lbDeviceRef = lbCoreVirtualServer.getLbDevice();
                // get the nsx logical router
                LBCoreDevice lbCoreDevice = (LBCoreDevice) session.get(lbDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got LBCoreDevice {}", lbCoreDevice.getObjectGuid());
                Reference lbLogicalRouterRef = lbCoreDevice.getLogicalRouterRef();
                LogicalRouter logicalRouter = (LogicalRouter) session.get(lbLogicalRouterRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got logical router {}", logicalRouter.getObjectGuid());
                Reference routerDeviceRef = logicalRouter.getRouterDevice();
                RouterDevice routerDevice = (RouterDevice) session.get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got router device {}", routerDevice.getObjectGuid());
                // Only the first associated device of the router device is used.
                Reference edgeDeviceRef = (Reference) routerDevice.getAssociatedDevices().iterator().next();
                EdgeDevice edgeDevice = (EdgeDevice) session.get(edgeDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got edge device {}", edgeDevice.getObjectGuid());
                Reference vmRef = edgeDevice.getActiveDevice();
                VirtualMachineData virtualMachineData = (VirtualMachineData) session.get(vmRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got VM {}", virtualMachineData.getObjectGuid());
                Reference hostRef = virtualMachineData.getHost();
                logger.info("Got host {}", hostRef.getModelKey());
                //now, create a node for host and add an edge
                graphBuilder.addNode(hostRef.getModelKey().toString());
                logger.info("Added host node to graph for {}", hostRef.getModelKey());
                //now add an edge from node to host
                graphBuilder.addUndirectedEdge(lbCoreVirtualServer.getModelKey().getKey(), hostRef.getModelKey().getKey());
                logger.info("Added edge from virtual server {} to host {}", lbCoreVirtualServer.getModelKey(), hostRef.getModelKey());
            }
        } catch (Exception e) {
            logger.error("failed to find virtual server for {}", key, e);
            if (!vsNodeAdded) {
                virtualServerEntityUI.setName("VirtualServer");
                ListView listView = new ListView();
                listView.setConfig(virtualServerEntityUI);
                node.setData(listView);
                graphBuilder.addNode(node);
            }
        }
    }

    /**
     * function to process L2 network and add nodes
     *
     * @param key     MK of physical network
     * @param pathMks path so far
     */
    private void processLayer2Networks(ModelKey key, List<ModelKey> pathMks) {
        // With vendor bridges, a bridge network is preferred when shouldProcessBridging finds that
        // a router interface near this switch on the path sits on a different layer 2 network; one
        // bridge is taken directly and several are narrowed by selectBridgeNetwork. Without a
        // chosen bridge, the first layer 2 network is used.
        logger.info("Adding node {}", key);
        graphBuilder.addNode(key.getKey());
        Map<String, List<Vertex>> map = new HashMap<>();
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(key.getKey())
                .rel("layer2Networks")
                .store("l2n", map)
                .rel("bridgedNetworks.associatedVendorBridge")
                .store("bridge", map)
                .build();
        graphProgramHelper.process(processor, graphBuilder, false);
        ModelKey l2nMK = null;
        List<Vertex> networks = map.get("l2n");
        List<Vertex> bridges = map.get("bridge");
        if (!bridges.isEmpty()) {
            //we have vendor bridge, when bridge is hit?
            boolean ifRiOnSameL2 = shouldProcessBridging(pathMks, key, networks);
            if (ifRiOnSameL2) {
                if (bridges.size() == 1) {
                    l2nMK = ((ModelVertex) bridges.iterator().next()).getModelKey();
                } else {
                    //select based on epg host
                    //get DL2S
                    //get dvPortgroup for the DL2S
                    l2nMK = selectBridgeNetwork(key, bridges);
                }
            }
            if (l2nMK == null) {
                // Falls back to the first layer 2 network when bridging was not wanted or no
                // single bridge matched.
                l2nMK = ((ModelVertex) networks.iterator().next()).getModelKey();
            }
        } else {
            //doing NSX flow
            l2nMK = ((ModelVertex) networks.iterator().next()).getModelKey();
        }
        if (null != l2nMK) { //todo: handle isolated network
            graphBuilder.addNode(l2nMK.getKey());
            graphBuilder.addUndirectedEdge(key.getKey(), l2nMK.getKey());
        }
    }

    /**
     * Searches forward from key for the first ROUTER_INTERFACE, giving false on meeting a
     * DEVICE_L2_SWITCH first. If none is found, the iterator, now at the end of the list, walks
     * backwards under the same rule over the nodes before key; for [ri, key, vm] the backward pass
     * finds ri. The result is true when that interface has no layer 2 network or one different
     * from the switch's first network, and errors give false.
     */
    private boolean shouldProcessBridging(List<ModelKey> pathMks, ModelKey key, List<Vertex> networks) {
        try {
            //start traversing pathMks from key, till get DL2S (ignore) or RI on same or other layer2
            ListIterator<ModelKey> iterator = pathMks.listIterator();
            ModelKey riMk = null;
            boolean deviceL2SwitchFound = false;
            while (iterator.hasNext()) {
                ModelKey next = iterator.next();
                if (next.equals(key)) {
                    deviceL2SwitchFound = true;
                    continue;
                }
                if (deviceL2SwitchFound && next.getObjectType() == ObjectType.DEVICE_L2_SWITCH_VALUE)
                    return false;
                if (deviceL2SwitchFound && next.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE) {
                    riMk = next;
                    break;
                }
            }
            if (riMk == null) {
                deviceL2SwitchFound = false;
                while (iterator.hasPrevious()) {
                    ModelKey previous = iterator.previous();
                    if (previous.equals(key)) {
                        deviceL2SwitchFound = true;
                        continue;
                    }
                    if (deviceL2SwitchFound && previous.getObjectType() == ObjectType.DEVICE_L2_SWITCH_VALUE)
                        return false;
                    if (deviceL2SwitchFound && previous.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE) {
                        riMk = previous;
                        break;
                    }
                }
            }
            if (riMk == null) {
                return false;
            }
            RouterInterface ri = (RouterInterface) session.get(riMk, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            // An unreadable interface means no bridging.
            if (ri == null) return false;
            if (ri.getLayer2Network() == null) return true;
            ModelVertex l2mk = (ModelVertex) networks.iterator().next();
            return !l2mk.getModelKey().equals(ri.getLayer2Network().getModelKey());
        } catch (Exception e) {
            logger.error("Unable to check if ri are on same layer2", e);
            return false;
        }
    }

    /**
     * @param dl2sMK DL2S model key
     * @return select layer2 network, having vendor bridge
     */
    private ModelKey selectBridgeNetwork(ModelKey dl2sMK, List<Vertex> bridges) {

        // Expects the portgroup name to have three |-separated parts, the third being the EPG
        // name, so a|b|web gives web. Otherwise the EPG of the first portgroup vnic that has one
        // is used. A bridge is returned only when exactly one bridge has an EPG with that name;
        // none or several give null, as does a switch without a portgroup.
        try {
            //selecting based on epg name present on L2 network
            Processor<Vertex, Vertex> processor1 = new PathProcessorBuilder(modelGraph)
                    .start(dl2sMK.getKey())
                    .rel("distributedVirtualPortgroup")
                    .build();
            List<ModelVertex> dvpgs = graphProgramHelper.process(processor1, graphBuilder, false);
            if (NullOrEmpty.isFalse(dvpgs)) {
                ModelKey dvpgMK = dvpgs.get(0).getModelKey();
                String dvpgName = (String) session.retrieve(dvpgMK, BaseCoreEntity.PropertyName._name.name()).get();
                String[] dvpgParts = dvpgName.split("\\|");
                String epgNameFromDVPG = null;
                if (dvpgParts.length != 3) {
                    logger.warn("DVPG name not as per format {} ", dvpgName);
                    //get dvpg's vnic
                    DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session.get(dvpgMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (dvpg != null) {
                        for (Reference vnicRef : dvpg.getVnics()) {
                            Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (vnic != null && vnic.getEpg() != null) {
                                epgNameFromDVPG = (String) session.retrieve(vnic.getEpg().getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                                logger.info("Got epg {} from dvpg {}", epgNameFromDVPG, dvpgName);
                                break;
                            }
                        }
                    }
                    if (epgNameFromDVPG == null) {
                        logger.warn("Could not determine epg from dvpg {}", dvpgName);
                        return null;
                    }
                } else {
                    epgNameFromDVPG = dvpgParts[2];
                }
                Set<ModelKey> bridgeMKs = new HashSet<>();
                for (Vertex v : bridges) {
                    ModelKey currBridgeMK = ((ModelVertex) v).getModelKey();
                    Processor<Vertex, Vertex> processor2 = new PathProcessorBuilder(modelGraph)
                            .start(currBridgeMK.getKey())
                            .rel("epgs")
                            .build();
                    List<ModelVertex> epgs = graphProgramHelper.process(processor2, graphBuilder, false);
                    if (NullOrEmpty.isFalse(epgs)) {
                        for (ModelVertex epgMV : epgs) {
                            String epgName = epgMV.getName();
                            if (epgNameFromDVPG.equals(epgName)) {
                                bridgeMKs.add(currBridgeMK);
                            }
                        }
                    }
                }
                // Zero or several matches both return null, and the caller falls back to the first
                // layer 2 network.
                if (bridgeMKs.size() == 1) {
                    ModelKey bridgeMK = bridgeMKs.iterator().next();
                    logger.info("Found 1 bridgeNetwork {} for DVPG {}", bridgeMK.getKey(), dvpgMK.getKey());
                    return bridgeMK;
                } else {
                    logger.warn("Found {} bridgeNetwork(s) for DVPG {}", bridgeMKs.size(), dvpgMK.getKey());
                    //TODO - remove below logging after all testing is done. This should not happen
                    if (bridgeMKs.size() > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (ModelKey mk : bridgeMKs) {
                            sb.append(mk.getKey()).append(" ");
                        }
                        logger.warn("Bridgenetworks : {}", sb.toString());
                    }
                }
            } else {
                logger.warn("No DVPG associated to DL2S {}", dl2sMK.getKey());
            }
        } catch (Exception ex) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so the return below is reached only without an
            // exception.
            Throwables.propagate(ex);
        }
        return null;
    }

    /**
     * Always adds the router node. Keys in coloRouters are tagged IS_COLO_ROUTER; VMC network or
     * provider routers get their dummy host and are recorded in vmcGateways. An edge router is
     * linked to the host of its first edge VM and fails when it has none; an NSXT_SERVICE_ROUTER
     * is linked to its transport node and recorded under its parent VRF in parentToSRMap for
     * addDummyDDRNodes.
     */
    public void processLogicalRouter(ModelKey key) {
        logger.info("Adding node {}", key);
        //process the edge router, which in turn has an edge device
        //add the edge router
        graphBuilder.addNode(key.getKey());
        try {
            //get the router
            LogicalRouter router = (LogicalRouter) session.get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (coloRouters.containsKey(key.getKey())) {
                Node n = graphBuilder.getNode(key.getKey());
                // An existing property bag is kept so that its other properties survive.
                PropertyBag properties = n.getPropertyBag() != null ? n.getPropertyBag() : new PropertyBag();
                properties.setProperty("IS_COLO_ROUTER", "true");
                n.setPropertyBag(properties);
            }
            if (router.isVMCNetwork() || router.isVMCProvider()) {
                associateHostWithCloudBasedRouters(key, router, false);
                vmcGateways.put(key, router);
            }
            if (router.isEdgeRouter()) {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(key.getKey())
                        .rel("routerDevice.associatedDevices.servers")
                        .build();
                List<ModelVertex> servers = graphProgramHelper.process(processor, graphBuilder, false);
                if (servers.isEmpty()) {
                    // The error names the router by its name, or by its key when the name is
                    // empty.
                    String routerName = (String)session.retrieve(key, BaseCoreEntity.PropertyName._name.name()).get();
                    String error = String.format("No Edge VMs for edge Router %s", NullOrEmpty.isTrue(routerName) ? key : routerName);
                    logger.error(error);
                    throw new RuntimeException(error);
                }
                //take first edge vm and add host
                ModelKey edgeVM = servers.iterator().next().getModelKey();
                VirtualMachineData vm = (VirtualMachineData) session.get(edgeVM, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vm != null) {
                    //add host of edgeVM as bidirectional edge
                    logger.info("Adding edge node {} to node {}", key, vm.getHost().getModelKey());
                    graphBuilder.addNode(vm.getHost().getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(key.getKey(), vm.getHost().getModelKey().getKey());
                }
            } else if (router.getSubTypesEnum().contains(ObjectType.NSXT_SERVICE_ROUTER)) {
                NSXTTransportNode transportNode = vmToVMTopologyUtils.getTransportNode(modelGraph, key, ObjectType.NSXT_SERVICE_ROUTER);
                if (transportNode != null) {
                    //add transport node bidirectional edge
                    String tnKey = transportNode.getModelKey().getKey();
                    logger.info("Adding Edge vrf {} <-> tn {}", key, tnKey);
                    graphBuilder.addNode(tnKey);
                    graphBuilder.addUndirectedEdge(key.getKey(), tnKey);
                } else {
                    logger.warn("Transport node not found for NSX-T SR {}", key);
                }
                ModelKey parentVRFMk = router.getParentVrf() == null ? null : router.getParentVrf().getModelKey();
                // Several service routers under one parent VRF accumulate in the same set.
                if (parentVRFMk != null) {
                    if (parentToSRMap.containsKey(parentVRFMk)) {
                        parentToSRMap.get(parentVRFMk).add(key);
                    } else {
                        Set<ModelKey> srMKs = new HashSet<>();
                        srMKs.add(key);
                        parentToSRMap.put(parentVRFMk, srMKs);
                    }
                } else {
                    logger.warn("Parent vrf not found for NSX-T SR {}", key);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occured in path computation", ex);
            // Unchecked exceptions are rethrown as they are; checked ones are wrapped.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Links a router to a placeholder host node marked ghost. For a non-colo router the host comes
     * from dummySDDCHostMap, a missing entry skips the link, and the node gets a vmc property
     * holding the host's manager key. A colo router reuses or creates a HostData in
     * dummyColoHostMap under the router key. The only call in this class passes false.
     */
    private void associateHostWithCloudBasedRouters(ModelKey key, LogicalRouter router, boolean isColoRouter) {
        String dummyHostKey = getDummyRouterHostKey(router, isColoRouter);

        HostData dummyHostNode = null;
        PropertyBag properties = new PropertyBag();
        properties.setProperty("ghost", "true");

        if(!isColoRouter) {
            dummyHostNode = dummySDDCHostMap.get(dummyHostKey);
            if (null == dummyHostNode) {
                logger.error("No host associated with VMC router {}. Ignoring", key);
                return;
            }

            properties.setProperty("vmc", dummyHostNode.getManager().getModelKey().getKey());
            logger.info("Associated host {} with VMC router {}", dummyHostNode.getModelKey(), router.getModelKey());
        } else {
            dummyHostNode = dummyColoHostMap.getOrDefault(dummyHostKey, new HostData());
            // The colo host key is synthetic: with two SDDC hosts recorded, the object id is
            // Long.MAX_VALUE - 3. The id is reassigned on every call, even for an existing entry.
            dummyHostNode.setModelKey(
                    ModelKey.create(key.getCustomerId(),
                            ObjectType.HOST_VALUE,
                            Long.MAX_VALUE - (1 + dummySDDCHostMap.size())));

            properties.setProperty("IS_COLO_LOCATION", "true");
            logger.info("Associated colo host {} with router {}", dummyHostNode.getModelKey(), router.getModelKey());
            // putIfAbsent keeps an existing entry for the router key.
            dummyColoHostMap.putIfAbsent(key.getKey(), dummyHostNode);
        }

        graphBuilder.addNode(dummyHostNode.getModelKey().getKey(), properties);
        graphBuilder.addUndirectedEdge(key.getKey(), dummyHostNode.getModelKey().getKey());
    }

    /**
     * A colo or VMC network router keys its host by its own key; any other router, such as a VMC
     * provider, uses its first directly connected gateway's key, and an empty gateway set throws
     * NoSuchElementException.
     */
    private String getDummyRouterHostKey(LogicalRouter router, boolean isColoRouter) {
        if(isColoRouter) {
            return router.getModelKey().getKey();
        }
        return router.isVMCNetwork() ?  router.getModelKey().getKey() :
                router.getDirectlyConnectedGateways().iterator().next().getModelKey().getKey();
    }

    /**
     * Builds the Overview context node from the endpoints: for each vnic endpoint its vnic and VM
     * names, and for a destination that is not a vnic its IP address. A non-vnic source
     * contributes nothing.
     */
    private void setTopologyContext(NetworkEndpoint ep1, NetworkEndpoint ep2) throws Exception {
        TopologyContext context = new TopologyContext();
        Node node = new Node("Overview");
        VMToVMPathOverviewUI pathOverviewUI = new VMToVMPathOverviewUI();
        if (ep1.isVnicEp()) {
            NumberedNetworkInterface vnic = (NumberedNetworkInterface) session.get(ep1.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey beginVmMk = ModelUtils.getVmForInterface(vnic);
            VirtualMachineData vm = (VirtualMachineData) session.get(beginVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // vnic1 info
            ModelKeyUI vnic1ModelKeyUI = new ModelKeyUI(vnic.getModelKey(), vnic.getName());
            pathOverviewUI.setVnic1Key(vnic1ModelKeyUI);
            // vm1 info
            ModelKeyUI vm1ModelKeyUI = new ModelKeyUI(vm.getModelKey(), vm.getName());
            pathOverviewUI.setVm1Key(vm1ModelKeyUI);
        }
        if (ep2.isVnicEp()) {
            NumberedNetworkInterface vnic = (NumberedNetworkInterface) session.get(ep2.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey endVmMk = ModelUtils.getVmForInterface(vnic);
            VirtualMachineData vm = (VirtualMachineData) session.get(endVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // vnic2 info
            ModelKeyUI vnic2ModelKeyUI = new ModelKeyUI(vnic.getModelKey(), vnic.getName());
            pathOverviewUI.setVnic2Key(vnic2ModelKeyUI);

            // vm2 info
            ModelKeyUI vm2ModelKeyUI = new ModelKeyUI(vm.getModelKey(), vm.getName());
            pathOverviewUI.setVm2Key(vm2ModelKeyUI);
        }
        if (!ep2.isVnicEp()) {
            ModelKeyUI ip2ModelKeyUI = new ModelKeyUI(ep2.getModelKey(), ep2.getIpAddress().getIpAddress());
            pathOverviewUI.setIp2Key(ip2ModelKeyUI);
        }
        node.setData(pathOverviewUI);
        context.setNode(node);
        topologyBuilder.setContext(context);
    }

    /**
     * Published only when BGPEVPN or ACI is enabled; the values are the roles as collected.
     */
    private void addVRFRoles(Map<String, String> vrfRoles) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);

        if (! featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN) &&
                ! featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.ACI)) {
            return;
        }
        topologyBuilder.addProperty("vrfToRoles",
                CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfRoles,(k, v)-> toVrfRole(k, v))));
    }

    /**
     * Writes the property unconditionally, unlike the role, RR and VTEP publishers; the two-map
     * overload decides which map is passed.
     */
    private void addVRFFabric(Map<String, String> vrfFabric) throws Exception {
        topologyBuilder
                .addProperty("vrfToFabric", CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfFabric, (k, v)-> toVrfFabric(k, v))));
    }

    /**
     * Writes unconditionally; the values are deviceKey_deviceName strings.
     */
    private void addVRFDevice(Map<String, String> vrfDevice) throws Exception {
        topologyBuilder
                .addProperty("vrfToDevice", CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfDevice, (k, v)-> toVrfDevice(k, v))));
    }

    /** A VRF's route reflector flag, published as a boolean. */
    private static Object toRRFlag(String vrfKey, String isRR) {
        return Boolean.valueOf(isRR);
    }

    /** A VRF's VTEP flag, published as a boolean. */
    private static Object toVtepFlag(String vrfKey, String isVtep) {
        return Boolean.valueOf(isVtep);
    }

    /** A Checkpoint VRF's device must be a generic firewall device or group with a firewall. */
    private static boolean isGenericFirewallDeviceWithFirewall(Vertex vertex) {
        Object device = vertex.getRawElement();
        if (device instanceof GenericFirewallDeviceData) {
            return ((GenericFirewallDeviceData) device).getFirewall() != null;
        }
        if (device instanceof GenericFirewallDeviceGroupData) {
            return ((GenericFirewallDeviceGroupData) device).getFirewall() != null;
        }
        return false;
    }

    /** A VRF's device role, published as written. */
    private static Object toVrfRole(String vrfKey, String role) {
        return role;
    }

    /** A VRF's fabric as "fabricKey_fabricName", published as written. */
    private static Object toVrfFabric(String vrfKey, String fabric) {
        return fabric;
    }

    /** A VRF's device as "deviceKey_deviceName", published as written. */
    private static Object toVrfDevice(String vrfKey, String device) {
        return device;
    }

    /** A virtual server's model key, published as written. */
    private static Object toVirtualServerModelKey(String vsName, String vsModelKey) {
        return vsModelKey;
    }

    /**
     * Publishes the fabric map only when every VRF with a role also has a fabric; otherwise an
     * empty map is published. For roles {v1, v2} and fabrics {v1} the result is empty, while
     * fabrics {v1, v2, v3} are published whole.
     */
    private void addVRFFabric(Map<String, String> vrfFabric, Map<String, String> vrfRoles) throws Exception {
        boolean skipVRFFabricAddition = false;
        for (String vrfMK : vrfRoles.keySet()) {
            if (!vrfFabric.containsKey(vrfMK)) {
                skipVRFFabricAddition = true;
                break;
            }
        }

        if (skipVRFFabricAddition) {
            addVRFFabric(new HashMap<>());
        } else {
            addVRFFabric(vrfFabric);
        }
    }

    /**
     * Only a vnic destination is considered. From its VM's load balancer service nodes the chain
     * runs to pool members, their pools and the pools' virtual servers, each read in a batch; the
     * result maps virtual server name to model key, so equal names keep the last one. A VM without
     * service nodes adds nothing, and unreadable service nodes are skipped.
     */
    private void addLBVirtualServerPathOptions(NetworkEndpoint end) throws Exception {
        if(!ModelUtils.isVnic(end.getModelKey())) {
            return;
        }

        NumberedNetworkInterface vnic =
            (NumberedNetworkInterface) session.get(end.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        ModelKey vmMk = ModelUtils.getVmForInterface(vnic);
        VirtualMachineData vm = (VirtualMachineData) session.get(vmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if(vm.getLbServiceNodes() == null || vm.getLbServiceNodes().size() <= 0) {
            return;
        }

        // vsName -> vsMK
        Map<String, String> vsNameToMKMap = new HashMap<>();
        for (Reference serviceNodeRef: vm.getLbServiceNodes()) {
            //serviceNode --> members
            LBCoreServiceNode lbServiceNode =
                (LBCoreServiceNode) session.get(serviceNodeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            if(null == lbServiceNode) {
                continue;
            }

            //members --> pools (lbPool)
            Set<Reference> lbCorePoolMemberRefList = lbServiceNode.getMembers();
            Set<ModelKey> lbCorePoolMemberMKs = new HashSet<>();
            for(Reference ref: lbCorePoolMemberRefList) {
                lbCorePoolMemberMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCorePoolMemberSet =
                    sessionUtils.getEntities(lbCorePoolMemberMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<Reference> poolReferences = new HashSet<>();
            for(IEntity iEntity : lbCorePoolMemberSet) {
                LBCorePoolMember lbCorePoolMember = (LBCorePoolMember)iEntity;
                if (lbCorePoolMember.getLbPool() != null) {
                    poolReferences.add(lbCorePoolMember.getLbPool());
                }
            }

            //pool -> virtual-server
            Set<ModelKey> lbCorePoolMKs = new HashSet<>();
            for(Reference ref: poolReferences) {
                lbCorePoolMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCorePoolSet =
                    sessionUtils.getEntities(lbCorePoolMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

            Set<Reference> lbCoreVirtualServerReferences = new HashSet<>();
            for(IEntity iEntity : lbCorePoolSet) {
                LBCorePool lbCorePool = (LBCorePool)iEntity;
                if(lbCorePool.getVirtServers() != null && lbCorePool.getVirtServers().size() > 0) {
                    lbCoreVirtualServerReferences.addAll(lbCorePool.getVirtServers());
                }
            }

            //virtual-server --> name
            Set<ModelKey> lbCoreVSMKs = new HashSet<>();
            for(Reference ref: lbCoreVirtualServerReferences) {
                lbCoreVSMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCoreVSSet =
                    sessionUtils.getEntities(lbCoreVSMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

            for(IEntity iEntity : lbCoreVSSet) {
                LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer)iEntity;
                vsNameToMKMap.put(lbCoreVirtualServer.getName(), lbCoreVirtualServer.getModelKey().toString());
            }
        }
        // json[vsName, vsMK]
        topologyBuilder.addProperty("virtualServersInPath",
                CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vsNameToMKMap,(k, v)-> toVirtualServerModelKey(k, v))));
    }

    /**
     * Replaces each dummy DDR node's data with a UI view naming its host and distributed router,
     * then adds the node and links it to both. When the distributed router is an
     * NSXT_DISTRIBUTED_ROUTER whose parent VRF is in parentToSRMap, the DDR is also linked to each
     * service router under that parent, so this must run after every path's routers have been
     * expanded.
     */
    private void addDummyDDRNodes(ConcurrentMap<String, PathNode> dummyDDRMap) throws Exception {
        if (dummyDDRMap.isEmpty()) {
            logger.info("dummyDDRMap is empty, nothing to process");
            return;
        }

        for(String key: dummyDDRMap.keySet()) {
            Node dummyDDRNode = dummyDDRMap.get(key).getNode();
            String ddrNodeId = dummyDDRNode.getId();
            // Until this method runs, the node's data is the DeviceDistributedRouter itself; it is
            // replaced by the UI view below.
            DeviceDistributedRouter dummyDDR = (DeviceDistributedRouter)dummyDDRNode.getData();

            DeviceDistributedRouterUI uiObject = new DeviceDistributedRouterUI();
            Reference hostReference = dummyDDR.getHost();
            Reference distRouterReference = dummyDDR.getDistributedRouter();
            uiObject.setHost(new ReferenceUI(hostReference.getModelKey().toString(),
                    dummyDDR.getHost().getName()));
            uiObject.setDistributedRouter(new ReferenceUI(distRouterReference.getModelKey().toString(),
                    dummyDDR.getDistributedRouter().getName()));
            uiObject.setName(dummyDDR.getName());
            uiObject.setModelKey(dummyDDR.getModelKey().getKey());

            ListView<PelvanixBaseUiObject> view = new ListView<>();
            view.setConfig(uiObject);
            dummyDDRNode.setData(view);
            graphBuilder.addNode(dummyDDRNode);
            graphBuilder.addNode(hostReference.getModelKey().getKey());
            graphBuilder.addNode(distRouterReference.getModelKey().getKey());

            // add linkages to host and distributed router
            graphBuilder.addUndirectedEdge(ddrNodeId, hostReference.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(ddrNodeId, distRouterReference.getModelKey().getKey());

            // add linkage to associated SR, if any
            LogicalRouter router =
                    (LogicalRouter) session.get(distRouterReference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey parentVRFMk = router.getParentVrf() == null ? null : router.getParentVrf().getModelKey();
            if (router.getSubTypesEnum().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER) &&
                    parentVRFMk != null &&
                    parentToSRMap.containsKey(parentVRFMk)) {
                Set<ModelKey> srMKs = parentToSRMap.get(parentVRFMk);

                for(ModelKey srMK: srMKs) {
                    logger.info("Adding edge between DDR {} SR {}", dummyDDR.getModelKey().getKey(), srMK);
                    graphBuilder.addUndirectedEdge(dummyDDR.getModelKey().getKey(), srMK.getKey());
                }
            }
        }
    }

    /**
     * @param dummyHostLPMap dummy host logical port path nodes by key
     */
    private void processHostLPort(ConcurrentMap<String, PathNode> dummyHostLPMap) throws Exception {
        if (dummyHostLPMap.isEmpty()) {
            logger.info("dummyHostLPMap is empty, nothing to process");
            return;
        }
        boolean isFedPathEnabled = NSXTPathUtils.isFedPathFeatureEnabled(customerId, session.getConfigStore());

        Map<String, ModelKey> globalL2Map = new HashMap<>();
        Map<ModelKey, ModelKey> managerToSiteMap = new HashMap<>();
        Map<ModelKey, Set<ModelKey>> managerToGlobalL2s = new HashMap<>();
        if (isFedPathEnabled) {
            for (String key : dummyHostLPMap.keySet()) {
                Node node = dummyHostLPMap.get(key).getNode();
                HostLPort hostLPort = ((HostLPort) (node.getData()));
                Reference lpRef = hostLPort.getLogicalPort();
                Reference l2Ref = hostLPort.getLayer2Network();
                Reference tnRef = hostLPort.getHost();
                if (lpRef != null && lpRef.getModelKey().getObjectType() == ObjectType.VMKNIC_VALUE
                        && l2Ref != null && l2Ref.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE) {
                    IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (l2 != null) {
                        ModelKey gblL2Mk = null;
                        // Networks with the same vendor id share one global key, so a segment
                        // present under two managers gets a single global node. Its object id is
                        // random, so the key differs between runs.
                        if (globalL2Map.containsKey(l2.getVendorId())) {
                            gblL2Mk = globalL2Map.get(l2.getVendorId());
                        } else {
                            gblL2Mk = new ModelKey(l2Ref.getModelKey().getCustomerId(), ObjectType.NSX_GBL_SEGMENT_VALUE, VMToVMTopologyUtils.getRandomObjId());
                            globalL2Map.put(l2.getVendorId(), gblL2Mk);
                        }

                        if (managerToGlobalL2s.containsKey(l2.getManager().getModelKey())) {
                            managerToGlobalL2s.get(l2.getManager().getModelKey()).add(gblL2Mk);
                        } else {
                            managerToGlobalL2s.put(l2.getManager().getModelKey(), Sets.newHashSet(gblL2Mk));
                        }

                        if (!managerToSiteMap.containsKey(l2.getManager().getModelKey())) {
                            // Only the first site found for a manager is kept.
                            Set<Reference> siteRefs = vmToVMTopologyUtils.traverseRelation(l2Ref.getModelKey(), "manager->site", modelGraph);

                            if (NullOrEmpty.isFalse(siteRefs)) {
                                managerToSiteMap.put(l2.getManager().getModelKey(), siteRefs.iterator().next().getModelKey());
                            }
                        }
                    }
                } else if (lpRef != null && lpRef.getModelKey().getObjectType() == ObjectType.NSXT_LOGICAL_PORT_VALUE && tnRef != null
                        && tnRef.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE) {
                    IEntity tn = (IEntity) session.get(tnRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (tn != null && !managerToSiteMap.containsKey(tn.getManager().getModelKey())) {
                        Set<Reference> siteRefs = vmToVMTopologyUtils.traverseRelation(tnRef.getModelKey(), "manager->site", modelGraph);

                        if (NullOrEmpty.isFalse(siteRefs)) {
                            managerToSiteMap.put(tn.getManager().getModelKey(), siteRefs.iterator().next().getModelKey());
                        }
                    }
                }
            }
        }

        for (String key : dummyHostLPMap.keySet()) {
            Node node = dummyHostLPMap.get(key).getNode();
            String id = node.getId();
            HostLPort hostLPort = ((HostLPort) (node.getData()));
            HostLPortUI uiObject = new HostLPortUI();
            Reference hostRef = hostLPort.getHost();
            Reference lpRef = hostLPort.getLogicalPort();
            Reference l2Ref = hostLPort.getLayer2Network();

            // The UI shows the layer 2 network when present and the logical port only otherwise.
            if (l2Ref != null) {
                uiObject.setLayer2Network(new ReferenceUI(l2Ref.getModelKey().getKey(), l2Ref.getName()));
            } else if (lpRef != null) {
                uiObject.setLogicalPort(new ReferenceUI(lpRef.getModelKey().getKey(), lpRef.getName()));
            }

            if (hostRef != null) {
                uiObject.setHost(new ReferenceUI(hostRef.getModelKey().getKey(), hostRef.getName()));
            }

            uiObject.setName(hostLPort.getName());
            uiObject.setModelKey(hostLPort.getModelKey().getKey());
            ListView<PelvanixBaseUiObject> view = new ListView<>();
            view.setConfig(uiObject);
            node.setData(view);

            // For an AWS_SUBNET network the host reference is taken as the VPC and linked to the
            // port.
            if (l2Ref != null && l2Ref.getModelKey().getObjectType() == ObjectType.AWS_SUBNET_VALUE) {
                Reference vpcRef = hostLPort.getHost();
                logger.info("Adding edge hostLPort {} <-> vpc {}", id, vpcRef.getModelKey().getKey());
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addUndirectedEdge(id, vpcRef.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
                logger.info("Adding edge hostLPort {} <-> host {}", id, hostRef.getModelKey().getKey());
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());
                graphBuilder.addNode(hostLPort.getLayer2Network().getModelKey().getKey());
                graphBuilder.addUndirectedEdge(hostLPort.getLayer2Network().getModelKey().getKey(), hostRef.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == ObjectType.VELOCLOUD_L2_NETWORK_VALUE) {
                // Nodes only; no edges are drawn for this network type.
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addNode(l2Ref.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == ObjectType.PHYSICAL_VXLAN_L2_NETWORK_VALUE) {
                graphBuilder.addNode(node);
                graphBuilder.addNode(l2Ref.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, l2Ref.getModelKey().getKey());
            } else if (lpRef != null && lpRef.getModelKey().getObjectType() == ObjectType.VMKNIC_VALUE
                    && hostRef != null && l2Ref != null) {
                // Without the feature, such ports are skipped entirely and never become graph
                // nodes.
                if (!isFedPathEnabled) {
                    continue;
                }
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addNode(hostRef.getModelKey().getKey());
                graphBuilder.addNode(lpRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), lpRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, lpRef.getModelKey().getKey());

                IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (l2 != null) {
                    if (globalL2Map.containsKey(l2.getVendorId())) {
                        ModelKey gblL2Mk = globalL2Map.get(l2.getVendorId());
                        graphBuilder.addNode(gblL2Mk.getKey());
                        graphBuilder.addNode(l2Ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), hostRef.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), l2Ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), id);

                        if (managerToSiteMap.containsKey(l2.getManager().getModelKey())) {
                            String siteMk = managerToSiteMap.get(l2.getManager().getModelKey()).getKey();
                            graphBuilder.addNode(siteMk);
                            graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), siteMk);
                        }
                    }
                }
            } else {
                // Falls back to the logical port's layer2Network relation; the first result is
                // linked to the host, and with the feature on the global segment, site and
                // manager's global segment links are added.
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(lpRef.getModelKey().getKey()).rel("->layer2Network").build();

                if (processor.hasNext()) {
                    logger.info("Adding edge HostLPort {} <-> host {}", id, hostRef.getModelKey().getKey());
                    graphBuilder.addNode(node);
                    graphBuilder.addNode(hostRef.getModelKey().getKey());
                    graphBuilder.addNode(lpRef.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());

                    l2Ref = (Reference) processor.next().getRawElement();
                    logger.info("Adding edge l2 {} <-> host {}", l2Ref.getModelKey().getKey(), hostRef.getModelKey().getKey());
                    graphBuilder.addNode(l2Ref.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(l2Ref.getModelKey().getKey(), hostRef.getModelKey().getKey());

                    if (isFedPathEnabled) {
                        IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (l2 != null) {
                            if (globalL2Map.containsKey(l2.getVendorId())) {
                                ModelKey gblL2Mk = globalL2Map.get(l2.getVendorId());
                                graphBuilder.addNode(gblL2Mk.getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), hostRef.getModelKey().getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), l2Ref.getModelKey().getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), id);
                            }
                        }

                        // The host reference is read as an entity to reach its manager, and
                        // through it the site and global segments gathered in the first pass.
                        IEntity tn = (IEntity) session.get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (tn != null && managerToSiteMap.containsKey(tn.getManager().getModelKey())) {
                            ModelKey siteMk = managerToSiteMap.get(tn.getManager().getModelKey());
                            graphBuilder.addNode(siteMk.getKey());
                            graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), siteMk.getKey());

                            Set<ModelKey> gblL2s = managerToGlobalL2s.get(tn.getManager().getModelKey());
                            for (ModelKey gl2 : CollectionUtils.emptyIfNull(gblL2s)) {
                                graphBuilder.addNode(gl2.getKey());
                                graphBuilder.addUndirectedEdge(gl2.getKey(), hostRef.getModelKey().getKey());
                            }
                        }
                    }
                } else {
                    //handle case where layer2 entity is not present
                    logger.warn("layer2network is not present for LP {}.", lpRef.getModelKey().getKey());
                }
            }
        }
    }

    /**
     * Adds the firewall context nodes to the path.
     *
     * @param begin    The begin endpoint
     * @param end      The end endpoint
     * @param segments The list of segments for the path
     */
    private void addFirewallContextNodes(NetworkEndpoint begin, NetworkEndpoint end, List<RouteSegment> segments) throws Exception {
        // Without segments there are no IPs to query, so nothing is added.
        if (segments.isEmpty()) {
            return; //nothing to do;
        }
        NumberedNetworkInterface nic1 = null;
        NumberedNetworkInterface nic2 = null;
        // Fetch the source nic if the source is a vnic or a Kubernetes CIF
        if (ModelUtils.isVnic(begin.getModelKey()) || KubernetesUtils.isCIF(begin.getModelKey())) {
            nic1 = (NumberedNetworkInterface) session.get(begin.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        // the following is not redundant. It considers cases where destination is a VM, or a container
        if (ModelUtils.isVnic(end.getModelKey()) || KubernetesUtils.isCIF(end.getModelKey())) {
            nic2 = (NumberedNetworkInterface) session.get(end.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        // Now get the firewall keys associated with these nics
        Set<ModelKey> fwMks1 = firewallHelper.getFirewallModelKeys(nic1);
        Set<ModelKey> fwMks2 = firewallHelper.getFirewallModelKeys(nic2);
        // Gateway firewalls are the policy manager firewalls of gateway type; they are removed
        // from the sets below and handled by addFirewallContextNodeForPolicyGateways instead.
        Set<ModelKey> gfw1 = getGatewayFirewalls(fwMks1);
        Set<ModelKey> gfw2 = getGatewayFirewalls(fwMks2);
        logger.debug("DFW MKs source {}, dest {}", fwMks1, fwMks2);
        logger.debug("GFW MKs source {}, dest {}", gfw1, gfw2);
        // The Pair holds the same sets as fwMks1 and fwMks2, so the third-party additions and the
        // removeAll calls below change what addFirewallContextNode receives.
        Pair<Set<ModelKey>, Set<ModelKey>> fwMks = Pair.of(fwMks1, fwMks2);
        // This function in turn also adds if any third party firewall mk
        addThirdPartyFirewallMks(fwMks, nic1, nic2);
        // The following check avoids the whole if block if both fwMks lists are empty
        if (NullOrEmpty.isFalse(fwMks.getLeft()) || NullOrEmpty.isFalse(fwMks.getRight())) {
            // Remove the gateway firewalls and process them separately
            fwMks1.removeAll(gfw1);
            fwMks2.removeAll(gfw2);
            // Unknown end IP or a single segment: the first segment's rules serve both ends
            if (end.isUnknownIpEp() || segments.size() == 1) {
                logger.info("Adding Firewall Context for single segment");
                Set<ModelKey> fwRules = fetchFirewallRulesByQuery(segments.get(0));
                // Now add the firewall context <nics, fws and fwrs> into the graph
                addFirewallContextNode(nic1, nic2, fwMks.getKey(), fwRules, nic1);
                addFirewallContextNode(nic1, nic2, fwMks.getValue(), fwRules, nic2);
                // Add gateway firewalls
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw1, vmcGateways, segments.get(0));
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw2, vmcGateways, segments.get(0));
            } else {
                // With several segments the source side is queried with the first segment's IPs
                // and the destination side with the last one's; for segments [s0, s1, s2] these
                // are s0 and s2.
                logger.info("Adding Firewall Context for multiple segments");
                // Get query for source NIC
                Set<ModelKey> fwRules = fetchFirewallRulesByQuery(segments.get(0));
                // Get DFW context node for source NIC
                addFirewallContextNode(nic1, nic2, fwMks.getKey(), fwRules, nic1);
                // Get query for destination NIC to get DFW context node
                Set<ModelKey> fwRulesDest = fetchFirewallRulesByQuery(segments.get(segments.size() - 1));
                addFirewallContextNode(nic1, nic2, fwMks.getValue(), fwRulesDest, nic2);
                // Add gateway firewalls
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw1, vmcGateways, segments.get(0));
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw2, vmcGateways, segments.get(segments.size() - 1));
            }
        }
    }

    /**
     * VMs are resolved only for vnic nics. addCheckpointFWMks and panTopologyHelper add firewall
     * keys when at least one VM's cluster is found; fortinetTopologyHelper adds keys when the
     * FORTINET feature is enabled, and a failure there is logged.
     */
    private void addThirdPartyFirewallMks(Pair<Set<ModelKey>, Set<ModelKey>> fwMks,
                                          @Nullable NumberedNetworkInterface nic1, @Nullable NumberedNetworkInterface nic2) throws Exception {
        VirtualMachineData vm1 = null;
        VirtualMachineData vm2 = null;
        if (nic1 != null && ModelUtils.isVnic(nic1)) {
            ModelKey beginVmMk = ModelUtils.getVmForInterface(nic1);
            vm1 = (VirtualMachineData) session.get(beginVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        if (nic2 != null && ModelUtils.isVnic(nic2)) {
            ModelKey endVmMk = ModelUtils.getVmForInterface(nic2);
            vm2 = (VirtualMachineData) session.get(endVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        ModelKey cluster1Mk = vmToVMTopologyUtils.getClusterMkViaTraversal(session, vm1);
        ModelKey cluster2Mk = vmToVMTopologyUtils.getClusterMkViaTraversal(session, vm2);
        if (cluster1Mk == null && cluster2Mk == null) {
            logger.info("Clusters not found for both the vms for cid {}", customerId);
        } else {
            addCheckpointFWMks(fwMks, cluster1Mk, cluster2Mk);
            panTopologyHelper.addPANFirewallMks(fwMks, cluster1Mk, cluster2Mk);
        }

        // Fortinet firewalls
        try {
            FeatureManager featureManager = FeatureManager.createFrom(policyManager);
            if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.FORTINET)) {
                fortinetTopologyHelper.addFortinetFirewallMks(fwMks, vm1, vm2);
            } else {
                logger.info("Fortinet feature not supported, skipping firewall fetch.");
            }
        } catch (Exception e) {
            logger.error("Exception while fetching feature value from FeatureManager", e);
        }
    }

    /**
     * Returns the rule keys for the segment's source and destination IPs, built with the same text
     * as IP_TO_IP_FIREWALL_RULES_QUERY_FORMAT.
     */
    private Set<ModelKey> fetchFirewallRulesByQuery(RouteSegment segment) throws Exception {
        String query = String.format("rules where source ip = '%s' and dest ip = '%s'",
                segment.getSrcIp().getIpAddress(), segment.getDstIp().getIpAddress());
        Set<ModelKey> fwRulesMks = firewallHelper.runQuery(query);
        logger.info("Query={} Firewall Modelkeys Count={}", query, fwRulesMks.size());
        return fwRulesMks;
    }

  /**
   * Does nothing without an applied-to nic, firewalls or rules. Otherwise it applies rule
   * protection, narrows the rules by applied-to and then by direction relative to the two nics,
   * filters the firewalls by redirect rules and adds one node per resulting firewall context, each
   * carrying the protection flag.
   */
  private void addFirewallContextNode(NumberedNetworkInterface srcNic,
                                      NumberedNetworkInterface destNic, Set<ModelKey> fwMks,
                                      Set<ModelKey> _fwRuleMkSet, NumberedNetworkInterface appliedToNic)
      throws Exception {

    if (appliedToNic == null || !NullOrEmpty.isFalse(fwMks) || !NullOrEmpty
        .isFalse(_fwRuleMkSet)) {
      return;
    }

    // for efficiency, first collect the rule data,
    // and then follow several iterations of filtering
    // e.g. filter on direction (toward or away), filter on appliedTo

    // 1) Collect rules
    Pair<Boolean, Iterable<ModelKey>> result =
        topologyProtectionHelper.applyRuleProtection(_fwRuleMkSet);
    Set<ModelKey> fwRuleMkSet = Sets.newHashSet(result.getRight());

    boolean isRuleProtectionApplied = result.getLeft();


    // Read its associated Vm to check if there is a firewall
    boolean isVMManagedByNSXT = false;
    Set<ModelKey> associatedMks = new HashSet<>();
    // A vnic whose VM is not behind a firewall adds nothing; a CIF is treated as NSXT managed and
    // contributes its associated NSGroups to the applied-to check.
    if (ModelUtils.isVnic(appliedToNic)) {
      ModelKey vmMk = ModelUtils.getVmForInterface(appliedToNic);
      isVMManagedByNSXT = vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmMk);

      //No firewall drop path computation.
      if (!vmwareUtils.isVmBehindFirewall(vmMk)) {
        logger.info("VM {} is not behind NSX firewall.", vmMk);
        return;
      }
    } else if (KubernetesUtils.isCIF(appliedToNic.getModelKey())) {
      isVMManagedByNSXT = true;
      // For CIF lookup for associated NSGroups.
      Set<ModelKey> associatedNSGroups =
          firewallHelper.getAssociatedNSGroups(entityUtils, appliedToNic);
      associatedMks.addAll(associatedNSGroups);
    }

    // 2) Now filter the rules based on appliedTo
    Set<RuleDataDO> rulesNarrowedOnAppliedTo =
        firewallContextFactory.filterOnAppliedTo(fwRuleMkSet, appliedToNic, associatedMks);

    logger.info("Count of Rules Narrowed On Applied To={}", rulesNarrowedOnAppliedTo.size());

    // 3) Now filter on direction
    Set<RuleDataDO> rulesFilteredOnDirection = firewallContextFactory.filterOnDirection(
        rulesNarrowedOnAppliedTo, srcNic != null ? srcNic.getModelKey() : null,
        destNic != null ? destNic.getModelKey() : null, appliedToNic.getModelKey());

    logger.info("Count of Rules Filtered On Direction={}", rulesFilteredOnDirection.size());

    // 4) *****************FILTER ON REDIRECT (srcMk maybe be an L3 origin... via availability
    // policy)**********************
    // First, filter MKs
    logger.info("Count of firewalls prior to filter on redirect rules={}", fwMks.size());
    // The firewall set is narrowed using the rules that survived the direction filter.
    fwMks = vmToVMTopologyUtils.filterFirewallBasedOnRedirect(fwMks, rulesFilteredOnDirection);
    logger.info("Count of firewall MKs filtered on redirect rule={}", fwMks.size());

    // now get the context objects
    Set<FirewallContext> fwContexts = getContextData(srcNic, destNic, isVMManagedByNSXT,
        fwMks, appliedToNic.getModelKey(), rulesFilteredOnDirection);
    if (fwContexts != null) {
      logger.info("Firewall Contexts Count={}", fwContexts.size());
      for (FirewallContext fwC : fwContexts) {
        // create graph nodes for this firewall context
        graphProgramHelper.addFirewallContextNode(graphBuilder, fwC, isRuleProtectionApplied);
      }
    }
  }

  /**
   * Reads every CHECKPOINT_GATEWAY_CLUSTER of the customer; a cluster's firewall is added to the
   * source set when it runs on the first VM's cluster and to the destination set when on the
   * second, possibly both. A null cluster key matches nothing, and errors are logged, leaving the
   * sets as they are.
   */
  private void addCheckpointFWMks(Pair<Set<ModelKey>, Set<ModelKey>> pairofEndPointFwSets,
                                  ModelKey cluster1Mk, ModelKey cluster2Mk) {
    try {
      // getting list of all checkpoint gateway cluster MKs
      Iterable<ModelKey> gatewayClusterMks = session
          .getAllModelKeys(customerId, ObjectType.CHECKPOINT_GATEWAY_CLUSTER,
              BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<GenericFirewallDeviceGroupData> gatewayClusters = sessionUtils
          .<GenericFirewallDeviceGroupData>getEntities(gatewayClusterMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (GenericFirewallDeviceGroupData gatewayCluster : gatewayClusters) {
        if (gatewayCluster.getCluster() != null && gatewayCluster.getFirewall() != null) {
          ModelKey gatewayClusterMk = gatewayCluster.getCluster().getModelKey();
          ModelKey gatewayClusterFwMk = gatewayCluster.getFirewall().getModelKey();
          if (gatewayClusterMk.equals(cluster1Mk)) {
            pairofEndPointFwSets.getLeft().add(gatewayClusterFwMk);
          }
          if (gatewayClusterMk.equals(cluster2Mk)) {
            pairofEndPointFwSets.getRight().add(gatewayClusterFwMk);
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while getting checkpoint fw mks", e);
    }
  }

  /**
   * Endpoints are reduced to their VM or pod keys before the factory builds the contexts.
   */
  private Set<FirewallContext> getContextData(IEntity srcEntity, IEntity destEntity,
                                              boolean isVMManagedByNSXT, Set<ModelKey> fwmks,
                                              ModelKey appliedAt, Iterable<RuleDataDO> fwRules)
      throws Exception {
    ModelKey srcEntityMk = getEndpointEntityMk(srcEntity);
    ModelKey destEntityMk = getEndpointEntityMk(destEntity);
    return firewallContextFactory
        .getContextData(fwmks, appliedAt, isVMManagedByNSXT, srcEntityMk, destEntityMk, fwRules);

  }

  /**
   * A vnic maps to its VM and a CIF to the entity it is connected to; anything else, or a CIF
   * without a connection, gives null.
   */
  private ModelKey getEndpointEntityMk(IEntity srcEntity) {
    if (srcEntity == null)
      return null;
    if (ModelUtils.isVnic(srcEntity)) {
      return ModelUtils.getVmForInterface((NumberedNetworkInterface) srcEntity);
    }
    if (KubernetesUtils.isCIF(srcEntity.getModelKey())) {
      Reference connectedTo = ((CIF) srcEntity).getConnectedTo();
      if (connectedTo != null) {
        return connectedTo.getModelKey();
      }
      logger.info("pod not found for CIF {}", srcEntity.getModelKey());
    }
    return null;
  }

  /**
   * Runs one traversal from start over the given relations on the executor and adds what it finds
   * to graphBuilder; the returned future yields the visited vertices.
   */
  private Future<List<ModelVertex>> process(final ModelKey start, final String relations) {
    return Futures.future(new Callable<List<ModelVertex>>() {
      @Override
      public List<ModelVertex> call() {
        // for each src.. get set of dests
        Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(ComputeVMToVMTopology.this.modelGraph).start(start.getKey())
                .rel(relations).build();

        return graphProgramHelper.process(processor, graphBuilder, true);
      }
    }, ExecutionContexts.fromExecutor(executor));
  }

  private List<VrfIpInfo> getVrfIpInfos(Map<ModelKey, InterfaceInfo> vrfInterfaces,
                                        List<RouteSegment> segments) {
    Map<ModelKey, SrcDstIp> vrfToBeforeIpMap = Maps.newHashMap();
    Map<ModelKey, SrcDstIp> vrfToAfterIpMap = Maps.newHashMap();
    // possible enhancement: issue is that vrf mk is mapped with before and after ip, in case of
    // tiersr, router id should be part of mapping, vrfMk's between tiersr and firewall are special,
    // so can be matched separately for ingress/egress traffic
    Set<ModelKey> vrfMks = Sets.newLinkedHashSet();
    segments.stream().forEach(s -> {
      if (s.getFromVRF() != null) {
        if (tierRouterToSr.containsKey(s.getFromVRF().getKey())) {
          Set<String> srRouters = tierRouterToSr.get(s.getFromVRF().getKey());
          for (String srRouter : srRouters) {
            vrfToAfterIpMap.put(ModelKey.create(srRouter),
                new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
            vrfMks.add(ModelKey.create(srRouter));
          }
        } else {
          vrfToAfterIpMap.put(s.getFromVRF(),
              new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
          vrfMks.add(s.getFromVRF());
        }
      }
      if (s.getToVRF() != null) {
        if (tierRouterToSr.containsKey(s.getToVRF().getKey())) {
          Set<String> srRouters = tierRouterToSr.get(s.getToVRF().getKey());
          for (String srRouter : srRouters) {
            vrfToBeforeIpMap.put(ModelKey.create(srRouter),
                new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
            vrfMks.add(ModelKey.create(srRouter));
          }
        } else {
          vrfToBeforeIpMap.put(s.getToVRF(),
              new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
          vrfMks.add(s.getToVRF());
        }
      }
    });

    List<VrfIpInfo> vrfIpInfos = Lists.newLinkedList();
    vrfMks.stream().forEach(vrfMk -> vrfIpInfos.add(new VrfIpInfo(vrfMk, vrfToBeforeIpMap.get(vrfMk),
        vrfToAfterIpMap.get(vrfMk), vrfInterfaces.get(vrfMk))));
    return vrfIpInfos;
  }

  /**
   * Only POLICYMANAGER_FIREWALL keys are read, and of those only entities whose firewall type
   * equals GatewayFirewallConfig, ignoring case, are returned.
   */
  private Set<ModelKey> getGatewayFirewalls(Set<ModelKey> firewallMks) throws Exception {
    // only policy manager firewalls can be gateway firewalls
    Set<ModelKey> policyMangerMks = firewallMks.stream()
        .filter(mk -> ObjectType.POLICYMANAGER_FIREWALL.getNumber() == mk.getObjectType())
        .collect(Collectors.toSet());
    Iterable<IEntity> firewalls = sessionUtils
        .getEntities(policyMangerMks, BaseCoreEntity.PropertyName._canonical.name()).get();
    Set<ModelKey> gfwMks = new HashSet<>();
    for (IEntity entity : firewalls) {
      if (entity instanceof PolicyManagerFirewallConfigData) {
        String firewallType = ((PolicyManagerFirewallConfigData) entity).getFirewallType();
        if ("GatewayFirewallConfig".equalsIgnoreCase(firewallType)) {
          gfwMks.add(entity.getModelKey());
        }
      }
    }
    return gfwMks;
  }

  /**
   * Parses the policy value as an integer; a missing or non-numeric value is logged and gives 0,
   * which callers treat as no limit.
   */
  private Integer getVMVMPathComputationLimit() {
    Integer vmvmPathComputationLimit = 0;
    try {
      vmvmPathComputationLimit = Integer.parseInt(policyManager.getSystemValue(customerId,
          IPolicyManager.NAMESPACE.POLICY.value,
          IPolicyManager.PROPERTY.VM_VM_PATH_COMPUTATION_LIMIT.value).toString());
      logger.info("vmvmPathComputationLimit configuration : {} ", vmvmPathComputationLimit);
    } catch (Exception e) {
      logger.warn("Invalid vmvmPathComputationLimit. Using defaults {} ", vmvmPathComputationLimit);
    }
    return vmvmPathComputationLimit;
  }

  /**
   * One route row for the UI: network, next hop, labels and the interface info of the node it
   * belongs to. Every field may stay null; getRouteInfos sets interfaceInfo directly.
   */
  public static final class RouteInfo {

    private String network;
    private String nextHop;
    private InterfaceInfo interfaceInfo;
    private RouteLabel vpnLabel;
    private RouteLabel transportLabel;

    public RouteInfo() {
      super();
    }

    private RouteInfo(String network, String nextHop) {
      super();
      this.network = network;
      this.nextHop = nextHop;
    }

    public String getNetwork() {
      return network;
    }

    public void setNetwork(String network) {
      this.network = network;
    }

    public String getNextHop() {
      return nextHop;
    }

    public void setNextHop(String nextHop) {
      this.nextHop = nextHop;
    }

    public InterfaceInfo getInterfaceInfo() {
      return interfaceInfo;
    }

    public void setInterfaceInfo(InterfaceInfo interfaceInfo) {
      this.interfaceInfo = interfaceInfo;
    }

    public RouteLabel getVpnLabel() {
      return vpnLabel;
    }

    public void setVpnLabel(RouteLabel vpnLabel) {
      this.vpnLabel = vpnLabel;
    }

    public RouteLabel getTransportLabel() {
      return transportLabel;
    }

    public void setTransportLabel(RouteLabel transportLabel) {
      this.transportLabel = transportLabel;
    }

    @Override
    public String toString() {
      return "RouteInfo{" +
          "network='" + network + '\'' +
          ", nextHop='" + nextHop + '\'' +
          ", interfaceInfo=" + interfaceInfo +
          ", vpnLabel =" + vpnLabel +
          ", transportLabel =" + transportLabel +
          '}';
    }
  }

  /**
   * Equality and hash cover all four fields; interfaceInfo is compared with InterfaceInfo's
   * inherited equals, which is identity.
   */
  public static class VrfIpInfo {
    private ModelKey vrfMk;
    private SrcDstIp beforeIp;
    private SrcDstIp afterIp;
    private InterfaceInfo interfaceInfo;


    public VrfIpInfo() {}

    public VrfIpInfo(ModelKey vrfMk, SrcDstIp beforeIp, SrcDstIp afterIp,
                     InterfaceInfo interfaceInfo) {
      this.vrfMk = vrfMk;
      this.beforeIp = beforeIp;
      this.afterIp = afterIp;
      this.interfaceInfo = interfaceInfo;
    }

    public ModelKey getVrfMk() {
      return vrfMk;
    }

    public SrcDstIp getBeforeIp() {
      return beforeIp;
    }

    public SrcDstIp getAfterIp() {
      return afterIp;
    }

    public InterfaceInfo getInterfaceInfo() {
      return interfaceInfo;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      VrfIpInfo vrfIpInfo = (VrfIpInfo) o;

      if (vrfMk != null ? !vrfMk.equals(vrfIpInfo.vrfMk) : vrfIpInfo.vrfMk != null) return false;
      if (beforeIp != null ? !beforeIp.equals(vrfIpInfo.beforeIp) : vrfIpInfo.beforeIp != null)
        return false;
      if (afterIp != null ? !afterIp.equals(vrfIpInfo.afterIp) : vrfIpInfo.afterIp != null)
        return false;
      return interfaceInfo != null ? interfaceInfo.equals(vrfIpInfo.interfaceInfo) :
          vrfIpInfo.interfaceInfo == null;
    }

    @Override
    public int hashCode() {
      int result = vrfMk != null ? vrfMk.hashCode() : 0;
      result = 31 * result + (beforeIp != null ? beforeIp.hashCode() : 0);
      result = 31 * result + (afterIp != null ? afterIp.hashCode() : 0);
      result = 31 * result + (interfaceInfo != null ? interfaceInfo.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "VrfIpInfo{" +
          "vrfMk=" + vrfMk +
          ", beforeIp=" + beforeIp +
          ", afterIp=" + afterIp +
          ", interfaceInfo=" + interfaceInfo +
          '}';
    }
  }

  /**
   * Value pair of address strings; equals and hashCode treat two nulls as equal.
   */
  public static class SrcDstIp {


    private String srcIp;
    private String dstIp;

    public SrcDstIp() {
      super();
    }

    public SrcDstIp(String srcIp, String dstIp) {
      super();
      this.srcIp = srcIp;
      this.dstIp = dstIp;
    }

    public String getSrcIp() {
      return srcIp;
    }

    public String getDstIp() {
      return dstIp;
    }

    public SrcDstIp flip() {
      return new SrcDstIp(dstIp, srcIp);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SrcDstIp srcDstIp = (SrcDstIp) o;

      if (srcIp != null ? !srcIp.equals(srcDstIp.srcIp) : srcDstIp.srcIp != null) return false;
      return dstIp != null ? dstIp.equals(srcDstIp.dstIp) : srcDstIp.dstIp == null;
    }

    @Override
    public int hashCode() {
      int result = srcIp != null ? srcIp.hashCode() : 0;
      result = 31 * result + (dstIp != null ? dstIp.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "SrcDstIp{" +
          "srcIp='" + srcIp + '\'' +
          ", dstIp='" + dstIp + '\'' +
          '}';
    }
  }
}
