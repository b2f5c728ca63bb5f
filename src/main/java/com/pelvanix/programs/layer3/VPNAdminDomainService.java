/*
 * Builds lookup entries that record which flow context owns each subnet reached through VPN or
 * tunnel peering, then persists the updated flow contexts and a per-domain list of peered
 * contexts. compute runs fixed steps: collect VRF, gateway and attachment keys; for each key, ask
 * FlowContextAndSubnetsService for its peers and add entries either to the source context's own
 * table or to a set meant for the default (global) domain; merge that set into the default
 * domain's table; store what getAllFlowContexts yields; then store the peering associations.
 * Tables are changed through setters on flow contexts the service returns, and peerings accumulate
 * in peeredByLocalFlowContexts, so both store steps must come after the processing step.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3Tunnel;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.L3GraphNodesWalker;
import com.pelvanix.programs.ipsecvpn.FlowContextAndSubnetsService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VPNAdminDomainService implements IVPNAdminDomainService {

    private static final Logger logger = LoggerFactory.getLogger(VPNAdminDomainService.class.getName());
    private static final DebugContext ctx = DebugContext.create(VPNAdminDomainService.class.getName());

    private final int cid;
    private final Graph l3Graph;
    private final ISession session;
    private final Layer3DomainHelper l3DomainHelper;
    private final FlowContextAndSubnetsService flowContextAndSubnetsService;
    private final TimeTracker timer;
    private final SessionUtils sessionUtils;
    /**
     * Keys are LAYER3_DOMAIN contexts and values are the contexts peered with them.
     * storePeeredDomainInMap fills it and storePeeredDomainMapping reads it at the end. As a
     * HashMultimap it keeps one copy of a pair that many subnets produce.
     */
    private final Multimap<ModelKey, ModelKey> peeredByLocalFlowContexts;

    public VPNAdminDomainService(int cid,
                                 Graph l3Graph,
                                 ISession session,
                                 Layer3DomainHelper l3DomainHelper,
                                 L3VPNService l3VPNService) {

        this.cid = cid;
        this.l3Graph = l3Graph;
        this.session = session;
        this.l3DomainHelper = l3DomainHelper;
        // The graph is wrapped in GraphModelGraph for this service, and every flow-context and
        // peer lookup in this class goes through it.
        this.flowContextAndSubnetsService = new FlowContextAndSubnetsService(cid,
                session,
                new GraphModelGraph(l3Graph),
                new L3GraphNodesWalker(),
                l3VPNService,
                l3DomainHelper);
        this.timer = new TimeTracker();
        this.sessionUtils = new SessionUtils(this.session);
        this.peeredByLocalFlowContexts = HashMultimap.create();
    }

    @Override
    public final void compute() throws Exception {

        timer.start("getVpnEnabledVrfsToProcess");
        Set<ModelKey> vrfMksToProcess = getVpnAndDxEnabledVrfsToProcess();
        timer.stop("getVpnEnabledVrfsToProcess");

        // An empty result ends compute early, so no flow context is stored and no association is
        // written.
        if (NullOrEmpty.isTrue(vrfMksToProcess)) {
            logger.info("No Vrfs found to process {}", cid);
            return;
        }

        logger.info("# of VRFs found {}",vrfMksToProcess.size());

        timer.start("processVrfsForAdminDomainInfo");
        Set<LookupEntry> lookupEntriesForGlobalLookupTable = processVrfsForAdminDomainInfo(vrfMksToProcess);
        timer.stop("processVrfsForAdminDomainInfo");

        timer.start("addGlobalDomainEntries");
        addGlobalDomainEntries(lookupEntriesForGlobalLookupTable);
        timer.stop("addGlobalDomainEntries");

        timer.start("store");
        store();
        timer.stop("store");

        timer.start("storePeeredDomainMapping");
        storePeeredDomainMapping();
        timer.stop("storePeeredDomainMapping");

        logger.info("Done VPN Admin computation {}, Timings {}", cid, StringUtils.removeNewLines(timer.toString()));
    }

    /**
     * Merges the collected global entries into the default domain's table. Nothing happens when
     * the set is empty or the default domain has no flow context. The passed set itself becomes
     * the table's entry set.
     */
    private void addGlobalDomainEntries(Set<LookupEntry> lookupEntriesForGlobalLookupTable) {

        if (NullOrEmpty.isFalse(lookupEntriesForGlobalLookupTable)) {

            FlowContext<EipBasedFlowLookupTable> globalDomain = flowContextAndSubnetsService
                    .getFlowContextInfo(l3DomainHelper.getDefaultDomain(cid)).orNull();

            if (globalDomain != null) {
                // A missing table is replaced by an empty one so the merge still has a target.
                EipBasedFlowLookupTable flowLookupTable = globalDomain.getFlowLookupTable() == null ?
                                new EipBasedFlowLookupTable() :
                                (EipBasedFlowLookupTable) globalDomain.getFlowLookupTable();

                // The old entries are added into the new set, so entries equal under HashSet rules
                // appear once, and that set then replaces the table's.
                lookupEntriesForGlobalLookupTable.addAll(flowLookupTable.getLookupEntries());
                flowLookupTable.setLookupEntries(lookupEntriesForGlobalLookupTable);

                globalDomain.setFlowLookupTable(flowLookupTable);
            }
        }
    }

    /**
     * Writes each flow context the service yields under the canonical property, skipping absent
     * optionals.
     */
    private void store() throws Exception {

        for (Optional<FlowContext<EipBasedFlowLookupTable>> entry : flowContextAndSubnetsService.getAllFlowContexts()) {

            FlowContext<EipBasedFlowLookupTable> vpnFlowContext = entry.orNull();

            if (vpnFlowContext != null) {
                session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), vpnFlowContext, ctx);
            }
        }
    }

    /**
     * Returns attachment keys of types AWS_TGW_ATTACHMENT and VMC_TGW_SDDC_ATTACHMENT stored for
     * cid, plus graph nodes that are LOGICAL_ROUTER with IPsec VPN or a tunnel edge, or
     * AWS_VPN_GATEWAY with IPsec VPN. With no graph it returns an empty set without querying the
     * session. The futures are awaited with get, so their failures propagate out of compute.
     */
    @SuppressWarnings("Duplicates")
    private Set<ModelKey> getVpnAndDxEnabledVrfsToProcess() throws ExecutionException, InterruptedException {

        if (l3Graph == null) {
            return Collections.emptySet();
        }

        List<Node> vpnVrfNodes = l3Graph.getNodes(n -> {

            if (n == null || NullOrEmpty.isTrue(n.getId()) || n.getData() == null) {
                return false;
            }

            // ModelKey.create parses the node id, and its object type picks which test applies.
            int objectType = ModelKey.create(n.getId()).getObjectType();

            if (objectType == ObjectType.LOGICAL_ROUTER_VALUE) {
                return isVpnEnabledVrfNode(n) || isDxEnabledVrfNode(n);
            } else if (objectType == ObjectType.AWS_VPN_GATEWAY_VALUE) {
                return isVpnEnabledGatewayVrfNode(n);
            } else{
                return false;
            }
        });

        Set<ModelKey> result = new HashSet<>();
        Iterable<ModelKey> vpcAttachmentMks = session.getAllModelKeys(cid,
                ObjectType.AWS_TGW_ATTACHMENT, BaseCoreEntity.PropertyName._canonical.name()).get();
        Iterable<ModelKey> sddcAttachmentMks = session.getAllModelKeys(cid,
                ObjectType.VMC_TGW_SDDC_ATTACHMENT, BaseCoreEntity.PropertyName._canonical.name()).get();
        result.addAll(Sets.newHashSet(vpcAttachmentMks));
        result.addAll(Sets.newHashSet(sddcAttachmentMks));
        // Only node ids are added; since this is a set, a key already present from the attachments
        // is kept once.
        result.addAll(vpnVrfNodes.stream().filter(x-> NullOrEmpty.isFalse(x.getId()) && x.getData() != null )
                .map(x -> ModelKey.create(x.getId())).collect(Collectors.toSet()));
        return result;
    }

    private boolean isVpnEnabledVrfNode(Node node) {

        Object obj = node.getData();

        return (obj instanceof L3RouterNode) && ((L3RouterNode) obj).isIpsecVpnEnabled();
    }

    /**
     * True when the node holds an L3RouterNode and any outgoing edge leads to a node whose data is
     * an L3Tunnel. A router with no outgoing edges yields false.
     */
    private boolean isDxEnabledVrfNode(Node node) {

        Object obj = node.getData();
        List<Edge> edges = l3Graph.getOutgoingEdges(node);

        for (Edge edge : edges) {
            if (obj instanceof L3RouterNode && l3Graph.getNode(edge.getToNodeId()).getData() instanceof L3Tunnel) {
                return true;
            }
        }

        return false;
    }

    private boolean isVpnEnabledGatewayVrfNode(Node node) {

        Object obj = node.getData();

        return (obj instanceof L3GatewayNode) && ((L3GatewayNode) obj).isIpsecVpnEnabled();
    }

    /**
     * For each key, reads its flow context and peers. For every peer subnet it builds an entry
     * pointing at the context that owns that subnet. The entry goes to the global set when the
     * source is in the default domain, and otherwise to the source's own table. When the peer
     * resolves to the default domain, the source's subnets are also added to the global set. Any
     * exception is logged for that key, and the loop moves on to the next key.
     */
    private Set<LookupEntry> processVrfsForAdminDomainInfo(Set<ModelKey> vrfMksToProcess) {

        Set<LookupEntry> lookupEntriesForGlobalLookupTable = new HashSet<>();

        for (ModelKey vpnVrfMk : vrfMksToProcess) {

            try {

                FlowContext<EipBasedFlowLookupTable> vpnFlowContext = flowContextAndSubnetsService.getFlowContext(vpnVrfMk);

                if (vpnFlowContext == null) {
                    continue;
                }

                EipBasedFlowLookupTable flowLookupTable = vpnFlowContext.getFlowLookupTable() == null ?
                        new EipBasedFlowLookupTable() :
                        (EipBasedFlowLookupTable) vpnFlowContext.getFlowLookupTable();

                // Work happens on a copy, so the table only changes at setLookupEntries below; an
                // exception partway through leaves this context's table as it was.
                Set<LookupEntry> lookupEntriesForSourceDomain = new HashSet<>(flowLookupTable.getLookupEntries());
                boolean isSourceInGlobalDomain = l3DomainHelper.isDefaultIpDomain(cid, vpnFlowContext.getModelKey());

                List<IHybridDomainSubnetsProvider.Result> resultSet = flowContextAndSubnetsService.getPeerFlowContextAndSubnets(vpnVrfMk);

                // A context with no peers keeps its table untouched.
                if(NullOrEmpty.isTrue(resultSet)) {
                    continue;
                }

                boolean isSourceAws = vpnFlowContext.getModelKey().getObjectType() == ObjectType.AWS_FLOW_CONTEXT_VALUE;

                for (IHybridDomainSubnetsProvider.Result r : resultSet) {

                    boolean isRemoteAws = r.flowContext.getObjectType() == ObjectType.AWS_FLOW_CONTEXT_VALUE;

                    FlowContext<EipBasedFlowLookupTable> vpnRemoteFlowContext = flowContextAndSubnetsService
                            .getFlowContextInfo(r.flowContext).orNull();

                    if (vpnRemoteFlowContext == null) {
                        continue;
                    }

                    EipBasedFlowLookupTable remoteFlowLookupTable = vpnRemoteFlowContext.getFlowLookupTable() == null ?
                            new EipBasedFlowLookupTable() :
                            (EipBasedFlowLookupTable) vpnRemoteFlowContext.getFlowLookupTable();

                    Set<LookupEntry> lookupEntriesForRemoteDomain = new HashSet<>(remoteFlowLookupTable.getLookupEntries());

                    for (IpAddress peeredSubnet : r.localSubnets) {

                        ModelKey peeredContextMk = isRemoteAws ?  r.flowContext :
                                getFlowContextFromLookupEntries(lookupEntriesForRemoteDomain, peeredSubnet);

                        LookupEntry peeredLookupEntry = NsxAdminDomainUtils
                                .getLookupEntry(peeredSubnet, new Reference(peeredContextMk), r.connectionId);

                        if (isSourceInGlobalDomain) {

                            lookupEntriesForGlobalLookupTable.add(peeredLookupEntry);

                            logger.info("Added lookup entry {} for global lookup table", peeredLookupEntry);

                        } else {

                            lookupEntriesForSourceDomain.add(peeredLookupEntry);

                            logger.info("Added lookup entry {} for Flow Context {}",
                                    peeredLookupEntry, vpnFlowContext.getModelKey());
                        }

                        // Recorded once per subnet, including when peeredContextMk came from the
                        // default-domain fallback.
                        storePeeredDomainInMap(vpnFlowContext.getModelKey(), peeredContextMk);

                        // This writes the reverse direction into the global set: each of
                        // r.peeredSubnets points to the source context. For an AWS source that is
                        // the source itself. Otherwise it is found by range among the source
                        // entries, which include entries added earlier in this loop.
                        if (l3DomainHelper.isDefaultIpDomain(cid, peeredContextMk)) {

                            for (IpAddress localSubnet : r.peeredSubnets) {

                                ModelKey sourceContextMk = isSourceAws ?  vpnFlowContext.getModelKey() :
                                        getFlowContextFromLookupEntries(lookupEntriesForSourceDomain, localSubnet);

                                LookupEntry sourceLookupEntry = NsxAdminDomainUtils
                                        .getLookupEntry(localSubnet, new Reference(sourceContextMk), r.connectionId);

                                lookupEntriesForGlobalLookupTable.add(sourceLookupEntry);

                                logger.info("Added lookup entry {} for global lookup table", sourceLookupEntry);

                            }
                        }
                    }
                }

                // The table is set back on the context so that a newly created empty table is
                // attached too.
                flowLookupTable.setLookupEntries(lookupEntriesForSourceDomain);
                logger.info("Setting Lookup Entries {} for Flow Context {}",
                        lookupEntriesForSourceDomain,
                        vpnFlowContext.getModelKey());
                vpnFlowContext.setFlowLookupTable(flowLookupTable);

            } catch (Exception e) {
                logger.error("Error in computing vpn lookup entries {}", vpnVrfMk, e);
            }

        }
        return lookupEntriesForGlobalLookupTable;
    }

    /**
     * Records the pair in both directions, but only under a key of type LAYER3_DOMAIN, so a pair
     * with neither side of that type is dropped.
     */
    private void storePeeredDomainInMap(ModelKey localFlowContext , ModelKey peeredFlowContext){

        if (localFlowContext.getObjectType() == ObjectType.LAYER3_DOMAIN_VALUE )
            peeredByLocalFlowContexts.put(localFlowContext, peeredFlowContext);

        if (peeredFlowContext.getObjectType() == ObjectType.LAYER3_DOMAIN_VALUE) {
            peeredByLocalFlowContexts.put(peeredFlowContext, localFlowContext);
        }
    }

    /**
     * For each recorded domain, loads or creates an ID_TO_ID_ASSOCIATION whose guid comes from the
     * namespace and the domain's object guid. It replaces the entity's associated set with the
     * full peer set and stores it. A domain whose flow context is not found is skipped.
     */
    private void storePeeredDomainMapping() throws Exception {
        for (ModelKey localFlowContextMk: peeredByLocalFlowContexts.keySet()){
            FlowContext localFlowContext = flowContextAndSubnetsService.getFlowContextInfo(localFlowContextMk).orNull();
            if (localFlowContext == null){
                continue;
            }
            String uuid = localFlowContext.getObjectGuid();
            Set<Reference> peeredFlowContextRefs = peeredByLocalFlowContexts.get(localFlowContextMk)
                    .stream()
                    .map(Reference::new)
                    .collect(Collectors.toSet());
            String namespace = "vpn-associated-contexts";
            IdAssociationEntity idAssociationEntity = sessionUtils.getOrCreateObject(cid, GuidUtils
                            .getIdAssociationGuid(namespace, uuid), ObjectType.ID_TO_ID_ASSOCIATION,
                    BaseCoreEntity.PropertyName._canonical.name());
            idAssociationEntity.setUuid(uuid);
            idAssociationEntity.setName(uuid);
            idAssociationEntity.setAssociatedEntities(peeredFlowContextRefs);
            logger.info("Association created for {} entities with uuid {} in namespace {}",
                    peeredFlowContextRefs.size(), uuid, namespace);
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), idAssociationEntity, ctx);
        }
    }

    /**
     * Returns the flow context of the first entry whose range equals the subnet's exactly.
     * Containment is not enough: a /24 inside a /16 entry does not match. With no match, or no
     * entries, the default domain for cid is returned.
     */
    private ModelKey getFlowContextFromLookupEntries(Set<LookupEntry> lookupEntries, IpAddress lookupSubnet) {

        Pair<Long,Long> lookupRange = IpAddressUtils.getRange(lookupSubnet);

        for(LookupEntry le : lookupEntries) {

            Pair<Long,Long> range = IpAddressUtils.getRange(le.getIpAddress());

            if(range.getLeft().equals(lookupRange.getLeft()) && range.getRight().equals(lookupRange.getRight())) {
                return le.getFlowContext().getModelKey();
            }
        }

        return l3DomainHelper.getDefaultDomain(cid);
    }
}
