package com.pelvanix.programs.topology;

import com.google.common.collect.Lists;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatFunction;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RuleWrapper;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NAT along one VM-to-VM path computation. It knows the NAT rules of a VRF (through the VRF's NAT
 * function, in ascending seq id), translates source and destination IPs when a traced path crosses
 * a NAT-enabled router, and holds what the walk still has to traverse: the VRFs and the destination
 * IP seen in each NAT domain, for the forward and the reverse path. One instance serves one
 * computation; the traverse maps are changed in place by the route computation.
 */
public class NatService {
    private static final Logger logger = LoggerFactory.getLogger(NatService.class);

    private static final String SNAT = "SNAT";
    private static final String QUERY_DNAT_RULES_WHERE_ORIGINAL_IP =
            "nat rule where type = DNAT and original address = '%s'";

    private final int customerId;
    private final IReadSession session;
    private final SearchUtils searchUtils;
    private final ModelGraph modelGraph;

    private boolean pathViaNat;
    private final List<ModelKey> vrfsToTraverse = new ArrayList<>();
    private final List<IpAddress> destIpToTraverse = new ArrayList<>();
    private final Map<ModelKey, IpAddress> vrfsToIpAddressToTraverse = new LinkedHashMap<>();
    private final Map<ModelKey, IpAddress> vrfsToIpAddressToTraverseReversePath = new LinkedHashMap<>();

    public NatService(int customerId, IReadSession session, SearchUtils searchUtils) {
        this.customerId = customerId;
        this.session = session;
        this.searchUtils = searchUtils;
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
    }

    public boolean isPathViaNat() {
        return pathViaNat;
    }

    public void setPathViaNat(boolean pathViaNat) {
        this.pathViaNat = pathViaNat;
    }

    /** The gateway VRFs of the NAT domains crossed on the forward path, in path order. */
    public List<ModelKey> getVrfsToTraverse() {
        return vrfsToTraverse;
    }

    /** The destination IP as seen in each NAT domain crossed on the forward path, in path order. */
    public List<IpAddress> getDestIpToTraverse() {
        return destIpToTraverse;
    }

    /** Forward path: each VRF still to reach, with the destination IP to look up from there. */
    public Map<ModelKey, IpAddress> getVrfsToIpAddressToTraverse() {
        return vrfsToIpAddressToTraverse;
    }

    /** Reverse path: each VRF still to reach, with the destination IP to look up from there. */
    public Map<ModelKey, IpAddress> getVrfsToIpAddressToTraverseReversePath() {
        return vrfsToIpAddressToTraverseReversePath;
    }

    /**
     * The segments of the path between two endpoints in different NAT domains, one per domain
     * crossed. Each segment that ends at a VRF makes that VRF and the segment's destination IP a
     * forward target; each that starts at one makes it a reverse target with the segment's source
     * IP, the reverse targets in reverse order.
     */
    public List<RouteSegment> getSegmentsForNat(NetworkEndpoint begin, NetworkEndpoint end,
            Layer3DomainHelper l3DomainHelper, L3DomainRoutingService l3DomainRoutingService) throws Exception {
        List<RouteSegment> segments = l3DomainRoutingService.l3Segments(begin, end);
        for (RouteSegment segment : segments) {
            if (segment.getToVRF() != null) {
                vrfsToTraverse.add(segment.getToVRF());
                destIpToTraverse.add(segment.getDstIp());
                vrfsToIpAddressToTraverse.put(segment.getToVRF(), segment.getDstIp());
            }
        }
        for (RouteSegment segment : Lists.reverse(segments)) {
            if (segment.getFromVRF() != null) {
                vrfsToIpAddressToTraverseReversePath.put(segment.getFromVRF(), segment.getSrcIp());
            }
        }
        logger.info("Nat segments {} between {} and {}, forward targets {}, reverse targets {}", segments, begin,
                end, vrfsToIpAddressToTraverse, vrfsToIpAddressToTraverseReversePath);
        return segments;
    }

    /**
     * The VRF whose NAT function holds a DNAT rule with this original (public) address, or null
     * when no rule has it. With several, the first found is taken.
     */
    public ModelKey getVrfsAssociatedWithDnat(String ipAddress) throws Exception {
        SearchUtils.QueryResult result = searchUtils
                .runSearch(customerId, String.format(QUERY_DNAT_RULES_WHERE_ORIGINAL_IP, ipAddress)).get();
        if (result == null || DocIds.isNullOrEmpty(result.getDocIds())) {
            logger.info("No DNAT rule found for ip {}", ipAddress);
            return null;
        }
        for (ModelKey ruleMk : DocIds.toMks(result.getDocIds())) {
            Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ruleMk.getKey())
                    .rel("natFunction").build();
            while (processor.hasNext()) {
                NatFunction natFunction = (NatFunction) processor.next().getRawElement();
                if (natFunction != null && natFunction.getVrf() != null) {
                    return natFunction.getVrf().getModelKey();
                }
            }
        }
        return null;
    }

    /**
     * The first address of an address string of a NAT rule ("10.0.0.5", "10.0.0.0/24" or
     * "10.0.0.1-10.0.0.9") as a single endpoint address.
     */
    public IpAddress getIpAddress(String addressString) {
        String first = addressString.trim().split(",")[0].trim().split("-")[0].trim();
        if (first.contains("/")) {
            IpAddress cidr = IpAddress.createFromCidr(first);
            return IpAddress.create(cidr.getIpAddress(), IpAddress.isIpV6(first) ? 128 : 32);
        }
        return IpAddress.create(first, IpAddress.isIpV6(first) ? 128 : 32);
    }

    /** getIpAddress in CIDR form, e.g. "10.0.0.5/32". */
    public String getIpAddressInCidrFormat(String addressString) {
        return getIpAddress(addressString).toString();
    }

    /** A physical router binds its NAT rules to inside and outside interfaces. */
    public boolean checkPhysical(L3RouterNode routerNode) {
        return routerNode.getSubTypes() != null && routerNode.getSubTypes().contains(ObjectType.PHYSICAL_ROUTER);
    }

    /**
     * Forward DNAT on a VRF: the first enabled DNAT rule (or REFLEXIVE rule, undone) on the
     * interface the traffic enters by, or on no interface, that covers the destination. The rule is
     * recorded in the context for the VRF.
     *
     * @return the translated destination in CIDR form, or null when no rule applies
     */
    public String checkDnat(String vrfKey, String destIp, String routerInterfaceId, PathContext context)
            throws Exception {
        String ip = address(destIp);
        for (NatRule rule : natRulesOfVrf(vrfKey)) {
            if (rule.getRouterInterface() != null
                    && !rule.getRouterInterface().getModelKey().getKey().equals(routerInterfaceId)) {
                continue;
            }
            String translated = translateDestination(rule, ip);
            if (translated != null) {
                return recordMatch(vrfKey, rule, destIp, translated, context);
            }
        }
        return null;
    }

    /**
     * Forward SNAT on a VRF: the first enabled SNAT or REFLEXIVE rule on the interface the traffic
     * leaves by, or on no interface, that covers the source.
     *
     * @return the translated source in CIDR form, or null when no rule applies
     */
    public String checkSnat(String vrfKey, String srcIp, String routerInterfaceId, PathContext context)
            throws Exception {
        String ip = address(srcIp);
        for (NatRule rule : natRulesOfVrf(vrfKey)) {
            if (rule.getRouterInterface() != null
                    && !rule.getRouterInterface().getModelKey().getKey().equals(routerInterfaceId)) {
                continue;
            }
            String translated = translateSource(rule, ip);
            if (translated != null) {
                return recordMatch(vrfKey, rule, srcIp, translated, context);
            }
        }
        return null;
    }

    /**
     * DNAT on a physical router: rules whose source (inside) interfaces hold the interface the
     * traffic enters by, or that take any source interface.
     */
    public String checkDnatForPhysical(L3RouterNode routerNode, String destIp, String routerInterfaceId,
            PathContext context) throws Exception {
        String ip = address(destIp);
        for (NatRule rule : natRulesOfVrf(routerNode.getKey())) {
            if (!bindsInterface(rule.getSourceRouterInterface(), rule.getAnySourceRouterInterface(),
                    routerInterfaceId)) {
                continue;
            }
            String translated = translateDestination(rule, ip);
            if (translated != null) {
                return recordMatch(routerNode.getKey(), rule, destIp, translated, context);
            }
        }
        return null;
    }

    /**
     * SNAT on a physical router: rules whose destination (outside) interfaces hold the interface
     * the traffic leaves by, or that take any. The source is the context's; traffic to a
     * destination that the rule's own original addresses cover stays inside and is not translated.
     */
    public String checkSnatForPhysical(L3RouterNode routerNode, String destIp, String routerInterfaceId,
            PathContext context) throws Exception {
        String src = context.getSourcIp();
        if (src == null) {
            return null;
        }
        String ip = address(src);
        String dest = destIp == null ? null : address(destIp);
        for (NatRule rule : natRulesOfVrf(routerNode.getKey())) {
            if (!bindsInterface(rule.getDestinationRouterInterface(), rule.getAnyDestinationRouterInterface(),
                    routerInterfaceId)) {
                continue;
            }
            if (dest != null && !rule.isOriginalAddressAny() && inRange(dest, rule.getOriginalIpAddresses())) {
                continue;
            }
            String translated = translateSource(rule, ip);
            if (translated != null) {
                return recordMatch(routerNode.getKey(), rule, src, translated, context);
            }
        }
        return null;
    }

    /**
     * Records on the context how a VRF changed the IPs: before and after the translation, with the
     * interfaces the traffic came in and went out by.
     */
    public void setVrfIpInfo(PathContext context, ModelKey vrfMk, String originalIp, String translatedIp,
            Node inInterface, Node outInterface, String natType) {
        String src = context.getSourcIp() == null ? null : address(context.getSourcIp());
        String dst = context.getDestIp() == null ? null : address(context.getDestIp());
        ComputeVMToVMTopology.SrcDstIp before;
        ComputeVMToVMTopology.SrcDstIp after;
        if (SNAT.equals(natType)) {
            before = new ComputeVMToVMTopology.SrcDstIp(address(originalIp), dst);
            after = new ComputeVMToVMTopology.SrcDstIp(address(translatedIp), dst);
        } else {
            before = new ComputeVMToVMTopology.SrcDstIp(src, address(originalIp));
            after = new ComputeVMToVMTopology.SrcDstIp(src, address(translatedIp));
        }
        ComputeVMToVMTopology.InterfaceInfo interfaceInfo = new ComputeVMToVMTopology.InterfaceInfo(vrfMk,
                inInterface == null ? null : inInterface.getId(), outInterface == null ? null : outInterface.getId());
        context.addVrfIpInfo(new ComputeVMToVMTopology.VrfIpInfo(vrfMk, before, after, interfaceInfo));
    }

    private String recordMatch(String vrfKey, NatRule rule, String ip, String translated, PathContext context) {
        logger.info("Nat rule {} of type {} on vrf {} translates {} to {}", rule.getRuleId(), rule.getType(), vrfKey,
                ip, translated);
        context.addVrfNatInfo(ModelKey.create(vrfKey), rule);
        return translated;
    }

    /** DNAT maps its original addresses to its translated ones; a REFLEXIVE rule is undone. */
    private String translateDestination(NatRule rule, String ip) {
        if (rule.getType() == NatRuleType.DNAT && inRange(ip, rule.getOriginalIpAddresses())) {
            return map(ip, rule.getOriginalIpAddresses(), rule.getTranslatedIpAddresses());
        }
        if (rule.getType() == NatRuleType.REFLEXIVE && inRange(ip, rule.getTranslatedIpAddresses())) {
            return map(ip, rule.getTranslatedIpAddresses(), rule.getOriginalIpAddresses());
        }
        return null;
    }

    /** SNAT (also with any original address) and REFLEXIVE map original addresses to translated. */
    private String translateSource(NatRule rule, String ip) {
        if (rule.getType() == NatRuleType.SNAT
                && (rule.isOriginalAddressAny() || inRange(ip, rule.getOriginalIpAddresses()))) {
            return map(ip, rule.getOriginalIpAddresses(), rule.getTranslatedIpAddresses());
        }
        if (rule.getType() == NatRuleType.REFLEXIVE && inRange(ip, rule.getOriginalIpAddresses())) {
            return map(ip, rule.getOriginalIpAddresses(), rule.getTranslatedIpAddresses());
        }
        return null;
    }

    /**
     * Keeps the offset of the IP in the first from-range when the first to-range is as large (one to
     * one); else takes the start of the first to-range.
     */
    private String map(String ip, Set<IpAddress> from, Set<IpAddress> to) {
        if (to == null || to.isEmpty()) {
            return null;
        }
        Pair<Long, Long> toRange = IpAddressUtils.getStartAndEnd(to.iterator().next());
        long translated = toRange.getLeft();
        if (from != null && !from.isEmpty()) {
            Pair<Long, Long> fromRange = IpAddressUtils.getStartAndEnd(from.iterator().next());
            long ipLong = IpAddressUtils.ipToLong(ip);
            if (fromRange.getRight() - fromRange.getLeft() == toRange.getRight() - toRange.getLeft()
                    && ipLong >= fromRange.getLeft() && ipLong <= fromRange.getRight()) {
                translated = toRange.getLeft() + (ipLong - fromRange.getLeft());
            }
        }
        return IpAddressUtils.longToIp(translated) + "/32";
    }

    private boolean bindsInterface(Set<Reference> interfaces, String anyInterface, String routerInterfaceId) {
        if (Boolean.parseBoolean(anyInterface) || "any".equalsIgnoreCase(anyInterface)) {
            return true;
        }
        if (interfaces == null || interfaces.isEmpty()) {
            return true;
        }
        for (Reference ref : interfaces) {
            if (ref != null && ref.getModelKey().getKey().equals(routerInterfaceId)) {
                return true;
            }
        }
        return false;
    }

    private boolean inRange(String ip, Collection<IpAddress> addresses) {
        if (addresses == null) {
            return false;
        }
        long ipLong = IpAddressUtils.ipToLong(ip);
        for (IpAddress address : addresses) {
            Pair<Long, Long> range = IpAddressUtils.getStartAndEnd(address);
            if (ipLong >= range.getLeft() && ipLong <= range.getRight()) {
                return true;
            }
        }
        return false;
    }

    private static String address(String ip) {
        return ip.trim().split("/")[0];
    }

    /** The enabled NAT rules of a VRF's NAT function in ascending seq id. */
    private List<NatRule> natRulesOfVrf(String vrfKey) throws Exception {
        List<NatRule> rules = new ArrayList<>();
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(vrfKey).rel("natFunction")
                .build();
        if (!processor.hasNext()) {
            return rules;
        }
        NatFunction natFunction = (NatFunction) processor.next().getRawElement();
        if (natFunction == null || natFunction.getNatRules() == null) {
            return rules;
        }
        List<RuleWrapper> wrappers = new ArrayList<>(natFunction.getNatRules());
        wrappers.sort((o1, o2) -> o1.getSeqId() - o2.getSeqId());
        for (RuleWrapper wrapper : wrappers) {
            if (wrapper.getRule() == null) {
                continue;
            }
            NatRule rule = (NatRule) session.get(wrapper.getRule().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (rule != null && rule.isEnabled()) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
