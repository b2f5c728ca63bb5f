package com.pelvanix.programs.topology;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.programs.layer3.NatUtils;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.helper.TopologyProtectionHelper;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.IReadSession;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedMap;

/**
 * For given two VM keys in the input Graph Identifier, calculates the path
 * between them
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {
    /**
     * Two placeholders, in order: source IP, then destination IP.
     */
    public static final String IP_TO_IP_FIREWALL_RULES_QUERY_FORMAT = "rules where source ip = \'%s\' and dest ip = \'%s\'";

    /**
     * Three placeholders, in order: source IP, destination IP, then the firewall's model key.
     * Disabled rules are left out.
     */
    public static final String IP_TO_IP_FIREWALL_RULES_QUERY_CHECKPOINT_FORMAT = "checkpoint policy where source ip = '%s' and destination ip = '%s' and firewall.modelKey = '%s' and disabled = false";

    private static final String VRF_IP_INFO = "VRF_IP_INFO";

    private static final String ROUTE_INFO = "ROUTE_INFO";

    // Input key for the translated IP
    public static final String DNAT_IP_KEY = "dnatIp";

    public static final String NUM_DX_VIFS_PROPERTY = "NUM_VIFS";

    public static final String VRF_TO_VTEP_INFO = "vrfToVteps";
    public static final String VRF_TO_RR_INFO = "vrfToRRs";
    public static final String EVPN_OVERLAY_INFO = "EVPN_OVERLAY_INFO";

    private static final String EVPN_PATH_ERRORS = "EVPN_PATH_ERRORS";
    public static final String SHOW_NAVIGATION_LINK = "showNavigationLink";

    // The two endpoints the path is computed between
    private ModelKey key1;
    private ModelKey key2;

    // Compute Route Reachability
    private ComputeRouteReachability routeReachability;
    private final DPHealthService dpHealthService;
    private FirewallContextFactory firewallContextFactory;
    private final L3DomainRoutingService l3DomainRoutingService;
    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    private final ConcurrentMap<String, PathNode> dummyDDRMap;
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;
    private final ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap;
    private final ConcurrentHashMap<String, HostData> dummySDDCHostMap;
    private final ConcurrentHashMap<String, HostData> dummyColoHostMap;
    private final ConcurrentHashMap<String, Boolean> coloRouters;
    private final UIPathResolverFactory uiPathResolverFactory;
    private UIPathFirewallHelper firewallHelper = null;
    private VelocloudFlowBasedPathHelper velocloudFlowBasedPathHelper = null;
    private final Layer3DomainHelper l3DomainHelper;
    private final ConcurrentMap<String, Set<String>> tierRouterToSr; // tier router to SR mapping
    private PANTopologyHelper panTopologyHelper;
    private FortinetTopologyHelper fortinetTopologyHelper;
    private final VelocloudTopologyHelper velocloudTopologyHelper;
    private final NatService natService;

    private IpAddress dnatIp = null;

    // Extra values passed in with the graph identifier
    private final MultivaluedMap<String, String> paramPropertyBag;

    private final ConcurrentHashMap<ModelKey, IEntity> vmcGateways;
    private final HybridConnectionPathResolverFactory hybridConnectionPathResolverFactory;
    private final TopologyProtectionHelper topologyProtectionHelper;
    private Integer customerId;
    private final NatUtils natUtils;
    IPolicyManager policyManager;

    /**
     * Builds the context using the given firewall context factory.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector,
                                 final boolean includeUnderlay, final FirewallContextFactory firewallContextFactory) {

        // The base constructor already builds a helper with a default factory. It is rebuilt below
        // so that the given factory takes effect, and customerId is already set at that point.
        this(graphIdentifier, session, topologyBuilder, schema, executor, dpHealthService, vmRouteSelector,
                includeUnderlay);

        this.firewallContextFactory = firewallContextFactory;

        firewallHelper = new UIPathFirewallHelper(modelGraph, vmwareUtils, this.session, vmToVMTopologyUtils,
                sessionUtils, searchUtils, customerId, this.firewallContextFactory, graphBuilder, graphProgramHelper,
                l3DomainHelper);
        velocloudFlowBasedPathHelper = new VelocloudFlowBasedPathHelper( customerId, this.session, searchUtils);
    }

    /**
     * Builds the context with an explicit translated IP.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector,
                                 final boolean includeUnderlay, final IpAddress dnatIp) {
        // The base constructor may already have parsed a translated IP from the property bag. The
        // value given here replaces it.
        this(graphIdentifier, session, topologyBuilder, schema, executor, dpHealthService, vmRouteSelector,
                includeUnderlay);

        // May be null, which clears any translated IP taken from the property bag.
        this.dnatIp = dnatIp;
    }

    /**
     * Base constructor; builds a default firewall context factory.
     */
    public ComputeVMToVMTopology(final GraphIdentifier<ModelKey> graphIdentifier, final IReadSession session,
                                 final TopologyBuilder topologyBuilder, final Schema schema, final ListeningExecutorService executor,
                                 final DPHealthService dpHealthService, final VMRouteSelector vmRouteSelector, final boolean includeUnderlay) {

        // Fails fast with a NullPointerException on a null identifier, or an
        // IllegalArgumentException when fewer than two objects of interest are given.
        super(session, topologyBuilder, schema, executor);
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 2,
                "at least 2 objects of interest are needed");
        paramPropertyBag = graphIdentifier.getParamPropertyBag();
        // only take the first 2 objects of interest we find
        final List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        // With more than two objects, only virtual machines count, and the first two in list order
        // become the endpoints. If fewer than two are VMs, key1 and key2 stay null.
        if (objs.size() > 2) {
            // Filter to just VM's
            Collection<ModelKey> vmKeys = Collections2.filter(objs, new Predicate<ModelKey>() {
                @Override
                public boolean apply(@Nullable ModelKey input) {
                    return ModelUtils.isVirtualMachine(input);
                }
            });
            if (vmKeys.size() >= 2) {
                Iterator<ModelKey> vmKeysIter = vmKeys.iterator();
                key1 = vmKeysIter.next();
                key2 = vmKeysIter.next();
            }
        } else {
            // With exactly two objects, both are used as given, with no VM check.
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
        // Created before routeReachability so that both hold the same map.
        this.tierRouterToSr = new ConcurrentHashMap<>();
        this.l3DomainHelper = Layer3DomainHelper.getInstance(session.getConfigStore());
        // Must be set before the helpers below, since each one is built with this customer id.
        this.customerId = graphIdentifier.getCustomerId();
        velocloudTopologyHelper = new VelocloudTopologyHelper(customerId, session, searchUtils);
        natService = new NatService(customerId, session, searchUtils);
        this.routeReachability = new ComputeRouteReachability(schema,
                session, tierRouterToSr, velocloudTopologyHelper, natService);
        this.dpHealthService = dpHealthService;
        this.firewallContextFactory = new FirewallContextFactory(customerId, session);
        this.l3DomainRoutingService = new L3DomainRoutingService(session, l3DomainHelper);
        natUtils = new NatUtils(session, searchUtils, executor);
        this.vmToVMTopologyUtils = new VMToVMTopologyUtils();
        dummyDDRMap = new ConcurrentHashMap<>();
        dummyHostLPMap = new ConcurrentHashMap<>();
        parentToSRMap = new ConcurrentHashMap<>();
        dummySDDCHostMap = new ConcurrentHashMap<>();
        dummyColoHostMap = new ConcurrentHashMap<>();
        // The dummy maps must already exist, because the factory holds these same map instances.
        this.uiPathResolverFactory = new UIPathResolverFactory(this.vmToVMTopologyUtils, this.session,
                modelGraph, this.dpHealthService, dummyDDRMap, dummyHostLPMap, dummySDDCHostMap);
        firewallHelper = new UIPathFirewallHelper(modelGraph, vmwareUtils, this.session,
                vmToVMTopologyUtils,
                sessionUtils, searchUtils, customerId, firewallContextFactory, graphBuilder, graphProgramHelper, l3DomainHelper);
        velocloudFlowBasedPathHelper = new VelocloudFlowBasedPathHelper(customerId, this.session, searchUtils);
        // The lambda reads the firewallHelper field each time it runs, so a helper swapped in
        // later by another constructor is the one the PAN and Fortinet helpers end up querying. A
        // failing query is logged and yields an empty set, so callers see no matching rules
        // instead of an exception.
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
        vmcGateways = new ConcurrentHashMap<>();
        coloRouters = new ConcurrentHashMap<>();

        topologyProtectionHelper = new TopologyProtectionHelper(session, customerId);

        // coloRouters must be created first, because the factory holds that same map.
        hybridConnectionPathResolverFactory = new HybridConnectionPathResolverFactory(modelGraph, coloRouters);
    }
}
