/*
 * Builds a tree of NSX admin domains (flow contexts) rooted at the customer's default domain,
 * assigns layer-3 and NAT domain references to VRFs and other domain-aware entities, and writes
 * the resulting flow contexts and NAT domains. compute() runs a fixed sequence: the subclass picks
 * the starting VRFs and builds the tree, self and delegation lookup entries are filled in, global
 * lookup entries are gathered, parent/child links are set, and everything is stored. Flow contexts
 * and NAT domains are memoized per model key, so each key is loaded or created at most once and
 * then changed in place until store() writes it. The visited map is shared with the caller, so an
 * entity receives a domain only the first time any domain reaches it.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.ILayer3DomainAware;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNsxAdminDomainService implements IAdminDomainService {
    ////// Static Variables /////////
    private final static Comparator<Node> NODE_COMPARATOR = Comparator.comparing(Node::getId);
    /////// Instance Variables /////////
    protected final Logger logger;
    protected final DebugContext ctx;
    protected final int cid;
    protected final Graph l3Graph;
    protected final ISession session;
    protected final SessionUtils sessionUtils;
    protected final Layer3DomainHelper l3DomainHelper;
    protected final TimeTracker timer;
    // Model keys of children that have already been assigned a domain
    protected final Map<ModelKey, Boolean> visited;
    /**
     * Memoizes flow contexts per flow context key, including failed lookups stored as absent so
     * they are not retried; store() writes every present value.
     */
    private final Map<ModelKey, Optional<NsxFlowContext>> nsxFlowContextByFlowContextMk = new HashMap<>();
    // Used to construct the domain map. Nodes map from their parent, to the child nodes
    protected final DomainNode root;
    /**
     * The customer's global NAT domain; store() never writes it but attaches every parentless NAT
     * domain beneath it.
     */
    final Reference globalNatDomainRef;
    /**
     * Read by getSpecialEntriesForGlobalLookupTable, which needs a value for every child of root
     * that is not a manager flow context, because it calls getKey() on the result.
     */
    final Map<ModelKey, ModelKey> vrfMkByDomainMk = new HashMap<>();
    final Map<ModelKey, Optional<ModelKey>> nsxFlowContextMkByVrfMk = new HashMap<>();
    /**
     * Memoizes the NAT domain key per NAT VRF key; a failed resolution is cached as absent.
     */
    private final Map<ModelKey, Optional<ModelKey>> natDomainMkByVrfMk = new HashMap<>();
    /**
     * NAT domains loaded or newly built, changed by setParentChildRelation and then written by
     * store().
     */
    final Map<ModelKey, Optional<NatDomain>> natDomainByMk = new HashMap<>();
    /**
     * Filled by getOrCreateNatDomainMkByVrf so getOrCreateNatDomain can skip a second config store
     * lookup for the same key.
     */
    private final Map<ModelKey, String> natDomainGuidByMk = new HashMap<>();
    /**
     * Maps an admin domain key to its NAT domain key; setParentChildRelation uses it to copy the
     * admin domain tree onto NAT domains.
     */
    final Map<ModelKey, ModelKey> adminDomainToNatDomainMapping = new HashMap<>();
    final Map<ModelKey, Reference> nodeToNatDomainReferenceMap = new HashMap<>();
    /**
     * Filled by store() with each NAT domain it hangs under the global NAT domain, then copied
     * into the result.
     */
    final Set<ModelKey> globalChildNatDomains = new HashSet<>();
    final ModelKey globalDomainMk;
    final Layer3Utils l3Utils;
    protected final DomainUniqueIdService uniqueIdService;

    BaseNsxAdminDomainService(int cid, Graph l3Graph, ISession session,
                              Layer3Utils l3Utils, Layer3DomainHelper l3DomainHelper,
                              DomainUniqueIdService uniqueIdService,
                              Map<ModelKey, Boolean> visited) {
        this.cid = cid;
        this.l3Graph = l3Graph;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.l3Utils = l3Utils;
        this.l3DomainHelper = l3DomainHelper;
        this.uniqueIdService = uniqueIdService;
        // The map is kept by reference, not copied, so entities marked here are also marked for
        // the caller.
        this.visited = visited;

        // The tree root is the customer's default domain; every node the subclass adds hangs below
        // it.
        this.globalDomainMk = this.l3DomainHelper.getDefaultDomain(cid);
        this.root = new DomainNode(this.globalDomainMk);
        this.globalNatDomainRef = new Reference(this.l3DomainHelper.getGlobalNatDomain(cid));

        this.timer = new TimeTracker();
        this.logger = LoggerFactory.getLogger(this.getClass().getName());
        this.ctx = DebugContext.create(this.getClass().getName());
    }

    @Override
    public final Result compute() throws Exception {
        this.timer.start("getStartingVrfsToProcess");
        List<Node> vrfsToProcess = getStartingVrfsToProcess();
        this.timer.stop("getStartingVrfsToProcess");

        // An empty list is only logged; the remaining steps still run, so the root flow context is
        // still created and stored.
        if (NullOrEmpty.isTrue(vrfsToProcess)) {
            logger.info("No Vrfs found to process {}", this.cid);
        }
        logger.info("# of VRFs found {}", vrfsToProcess.size());

        // Sort Nodes based on L3Node Id for a stable traversal order
        if (vrfsToProcess.size() > 0) {
            vrfsToProcess.sort(NODE_COMPARATOR);
        }
        // Recursively populate the domain map
        this.timer.start("buildDomainTree");
        buildDomainTree(vrfsToProcess);
        this.timer.stop("buildDomainTree");

        this.timer.start("populateSelfEntries");
        populateSelfEntries();
        this.timer.stop("populateSelfEntries");

        this.timer.start("populateDelegationLookupEntriesForNonGlobalDomain");
        populateDelegationLookupEntriesForNonGlobalDomain();
        this.timer.stop("populateDelegationLookupEntriesForNonGlobalDomain");

        this.timer.start("getLookupEntriesForGlobalLookupTable");
        Set<LookupEntry> lookupEntriesForGlobalLookupTable = getLookupEntriesForGlobalLookupTable();
        this.timer.stop("getLookupEntriesForGlobalLookupTable");

        this.timer.start("setParentChildInDomains");
        setParentChildRelation();
        this.timer.stop("setParentChildInDomains");

        this.timer.start("store");
        store();
        this.timer.stop("store");

        logger.info("Done NSX Admin computation {}, Timings {}", cid, StringUtils.removeNewLines(this.timer.toString()));
        IAdminDomainService.Result result = getResult(lookupEntriesForGlobalLookupTable);
        result.globalChildNatDomains.addAll(this.globalChildNatDomains);
        return result;
    }

    protected abstract List<Node> getStartingVrfsToProcess();

    protected abstract Result getDefaultResult();

    protected abstract void buildDomainTree(List<Node> vrfs) throws Exception;

    protected abstract void populateSelfEntries() throws Exception;

    protected abstract Optional<ModelKey> getNsxFlowContextMkForVrf(ModelKey vrfMK);

    protected final Set<LookupEntry> getLookupEntriesForGlobalLookupTable() {
        // Special HCX gateway entries come first, then the subclass's own entries are added to the
        // same set.
        Set<LookupEntry> lookupEntries = new HashSet<>(getSpecialEntriesForGlobalLookupTable());
        lookupEntries.addAll(getLookupEntriesForGlobalLookupTableImpl());
        return lookupEntries;
    }

    protected abstract Set<LookupEntry> getLookupEntriesForGlobalLookupTableImpl();

    /**
     * Looks only at the direct children of root, copying HCX gateway entries from their existing
     * flow lookup tables.
     */
    private Set<LookupEntry> getSpecialEntriesForGlobalLookupTable() {
        logger.info("Propagate Special lookup entries for gloabl domain {}", root.flowContext);
        Set<LookupEntry> nsxLookupEntries = new HashSet<>();
        for (DomainNode node : root.children) {
            boolean addEntries = false;
            NsxFlowContext nsxtFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
            if (nsxtFlowContext != null && nsxtFlowContext.getFlowLookupTable() != null) {
                // Manager flow contexts always contribute; any other child contributes only when
                // its VRF node in the L3 graph holds an L3RouterNode.
                if (node.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
                    addEntries = true;
                } else {
                    // only take entries of domains whose vrf is an L3 router node
                    ModelKey vrfMk = vrfMkByDomainMk.get(node.flowContext);
                    Node vrfNode = this.l3Graph.getNode(vrfMk.getKey());
                    if (vrfNode != null && vrfNode.getData() != null && vrfNode.getData() instanceof L3RouterNode) {
                        addEntries = true;
                    }
                }

                if (addEntries) {
                    // The table is cast to EipBasedFlowLookupTable; non-HCX entries are dropped.
                    Set<LookupEntry> hcxL2eGatewayEntries = ((EipBasedFlowLookupTable) nsxtFlowContext.getFlowLookupTable()).getLookupEntries()
                            .stream()
                            .filter(L2ExtensionAdminDomainUtils::isHcxGatewayEntry)
                            .collect(Collectors.toSet());
                    nsxLookupEntries.addAll(hcxL2eGatewayEntries);
                }
            }
        }
        return nsxLookupEntries;
    }

    protected abstract void populateDelegationLookupEntriesForNonGlobalDomain() throws Exception;

    /**
     * Handles only logical router keys (either router object type checked by isLogicalRouter); a
     * blank id is ignored. addDomainAwareChild handles all other keys.
     */
    void addVrf(Reference domainRef, Reference natDomainRef, String nodeId) throws Exception {
        if (NullOrEmpty.isTrue(nodeId)) {
            return;
        }
        ModelKey mk = ModelKey.create(nodeId);
        if (!isLogicalRouter(mk)) {
            return;
        }
        addDomainInChildIfNeeded(domainRef, natDomainRef, mk);
    }

    private void addDomainInChildIfNeeded(Reference domainRef, Reference natDomainRef, ModelKey childMk) throws Exception {
        // First claim wins: the key is marked before the entity is loaded, so a key whose entity
        // cannot be loaded stays marked and is not tried again by another domain.
        if (visited.containsKey(childMk)) {
            // loop detected/child already assigned a parent, no need to go on deeper
            return;
        }
        visited.put(childMk, true);

        ILayer3DomainAware domainAware = getChildNode(childMk).orNull();
        if (domainAware == null) {
            return;
        }
        // Set parent for this entity
        domainAware.setLayer3Domain(domainRef);
        domainAware.setNatDomain(natDomainRef);
        // Written right away, unlike flow contexts and NAT domains, which wait for store().
        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), domainAware, ctx);
    }

    /**
     * Complement of addVrf: assigns domains to any non-router entity and ignores blank ids.
     */
    void addDomainAwareChild(Reference domainRef, Reference natDomainRef, String nodeId) throws Exception {
        if (NullOrEmpty.isTrue(nodeId)) {
            return;
        }
        ModelKey mk = ModelKey.create(nodeId);
        if (isLogicalRouter(mk)) {
            return;
        }
        addDomainInChildIfNeeded(domainRef, natDomainRef, mk);
    }

    Optional<NsxFlowContext> getOrCreateNsxFlowContext(ModelKey flowContextMk) {
        // On first request for a key, resolves its GUID from the config store (first GUID only),
        // loads or creates the flow context with the key's object type, gives it a short unique id
        // and a rebuilt lookup table, and registers the id association; any exception caches
        // absent for that key.
        return nsxFlowContextByFlowContextMk.computeIfAbsent(flowContextMk, mk -> {
            try {
                Iterable<String> guids = session.getConfigStore().getObjectGUIDForId(cid, flowContextMk.getObjectId()).get();
                if (NullOrEmpty.isTrue(guids)) {
                    return Optional.absent();
                }
                ObjectType domainOT = ObjectType.valueOf(flowContextMk.getObjectType());
                String nsxFlowContextGuid = guids.iterator().next();

                NsxFlowContext nsxFlowContext = (NsxFlowContext) sessionUtils.getOrCreateObject(cid, nsxFlowContextGuid, domainOT, BaseCoreEntity.PropertyName._canonical.name());
                nsxFlowContext.setObjectGuid(nsxFlowContextGuid);
                // The parent is cleared so that a stale parent is not kept; setParentChildRelation
                // sets it again when the context appears as a child of another node.
                nsxFlowContext.setParentDomain(null);

                char id = uniqueIdService.getOrCreateUniqueIdForDomain(cid, nsxFlowContextGuid, domainOT);
                nsxFlowContext.setUniqueIdentity(id);
                nsxFlowContext.setType(NsxAdminDomainUtils.getFlowContextType(ObjectType.valueOf(flowContextMk.getObjectType())));

                // keep only existing hybrid entries of the existing lookup table
                EipBasedFlowLookupTable flowLookupTable = new EipBasedFlowLookupTable();
                if (nsxFlowContext.getFlowLookupTable() != null) {
                    Set<LookupEntry> lookupEntries = new HashSet<>();
                    for (LookupEntry le : ((EipBasedFlowLookupTable) nsxFlowContext.getFlowLookupTable()).getLookupEntries()) {
                        // Keeps only TGW attachment, VPN tunnel or DX connection entries whose
                        // connection entity still exists; for example an entry for a deleted TGW
                        // attachment is dropped.
                        if (isHybridLookupEntry(le) && checkEntityExistence(new Reference(new ModelKey(le.getConnectionId())))) {
                            lookupEntries.add(le);
                        }
                    }
                    flowLookupTable.setLookupEntries(lookupEntries);
                }
                nsxFlowContext.setFlowLookupTable(flowLookupTable);

                // create short id association entity
                createIdAssociationEntity(nsxFlowContextGuid, id, domainOT);
                return Optional.of(nsxFlowContext);
            } catch (Exception e) {
                logger.error("Error in fetching aws flow context for vrf {}", flowContextMk, e);
                return Optional.absent();
            }
        });
    }

    /**
     * Returns absent when the stored object is null or the fetch fails; the cast to a generic
     * FlowContext is unchecked.
     */
    protected Optional<FlowContext<EipBasedFlowLookupTable>> getFlowContextInfo(ModelKey fcMk) {
        try {
            FlowContext<EipBasedFlowLookupTable> flowContext =
                    (FlowContext<EipBasedFlowLookupTable>) session.get(fcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (flowContext != null) {
                return Optional.of(flowContext);
            }
        } catch (Exception ex) {
            logger.error("Error in fetching flow context: {}", fcMk, ex);
        }
        return Optional.absent();
    }

    /**
     * Starts from the context's existing table, or a new one if the context cannot be loaded,
     * keeps HCX gateway entries whose connection still exists, then adds one entry per IPv4
     * address of each internal router interface; the same table object is returned with its
     * entries replaced.
     */
    EipBasedFlowLookupTable getFlowLookupContextTable(Reference nsxFlowContext, Set<ModelKey> internalRIs) {
        FlowContext<EipBasedFlowLookupTable> nsxFlowContextEntity = getFlowContextInfo(nsxFlowContext.getModelKey()).orNull();
        // get existing lookup table
        EipBasedFlowLookupTable lookupTable = nsxFlowContextEntity == null ? new EipBasedFlowLookupTable() : (EipBasedFlowLookupTable) nsxFlowContextEntity.getFlowLookupTable();
        // get only hybrid (hcx) lookups
        Set<LookupEntry> lookupEntries = lookupTable.getLookupEntries().stream()
                .filter(L2ExtensionAdminDomainUtils::isHcxGatewayEntry)
                .filter(le -> checkEntityExistence(new Reference(new ModelKey(le.getConnectionId()))))
                .collect(Collectors.toSet());

        if (NullOrEmpty.isFalse(internalRIs)) {
            for (ModelKey mk : internalRIs) {
                ILayer3DomainAware domainAware = getChildNode(mk).orNull();
                if (domainAware == null || !(domainAware instanceof RouterInterface)) {
                    continue;
                }
                RouterInterface ri = (RouterInterface) domainAware;
                // Skips interfaces that are disconnected or have no IPv4 addresses.
                if (!ri.isConnected() || !NullOrEmpty.isFalse(ri.getIPv4Addresses())) {
                    continue;
                }
                for (IpV4Address ipV4 : ri.getIPv4Addresses()) {
                    if (ipV4 == null || NullOrEmpty.isTrue(ipV4.getIpAddress())) {
                        continue;
                    }
                    // An interface on an L2 network extended to another domain gets an entry
                    // pointing to that extended domain; otherwise, including when the L2 network
                    // is null, the entry points to the given flow context.
                    if (ri.getLayer2Network() != null) {
                        Reference extendedFlowContext = getExtendedL3DomainForL2(ri.getLayer2Network().getModelKey());
                        if (extendedFlowContext != null) {// null when the L2 network has no existing extended domain
                            logger.info("Setting extended flow context {} for ip {}", extendedFlowContext.getModelKey(), ipV4.getCidr());
                            lookupEntries.add(NsxAdminDomainUtils.getLookupEntry(ipV4, extendedFlowContext));
                            continue;
                        }
                    }
                    else {
                        logger.warn("layer 2 network is null is ri {}", ri.getModelKey());
                    }
                    logger.info("Setting flow context {} for ip {}", nsxFlowContext.getModelKey(), ipV4.getCidr());
                    lookupEntries.add(NsxAdminDomainUtils.getLookupEntry(ipV4, nsxFlowContext));
                }

            }

        }
        lookupTable.setLookupEntries(lookupEntries);
        return lookupTable;
    }

    /**
     * Returns null when the stored entity is not an L2 network or the fetch fails.
     */
    protected Reference getExtendedL3DomainForL2(ModelKey l2mk) {
        try {
            IEntity iEntity = (IEntity) session.get(l2mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (!(iEntity instanceof ILayer2Network)) {
                return null;
            }
            return getExtendedL3DomainForL2((ILayer2Network)iEntity);
        } catch (Exception e) {
            logger.error("");
        }
        return null;
    }

    /**
     * Returns the extended domain only while the referenced entity still exists.
     */
    protected Reference getExtendedL3DomainForL2(ILayer2Network l2network) {
        if (l2network == null || l2network.getExtendedL3Domain() == null) {
            logger.info("L2 Network is null");
            return null;
        }
        if (checkEntityExistence(l2network.getExtendedL3Domain())) {
            return l2network.getExtendedL3Domain();
        }
        return null;
    }

    /**
     * A lookup error counts as the entity not existing.
     */
    protected boolean checkEntityExistence(Reference ref) {
        try {
            return sessionUtils.checkEntityExistence(ref);
        } catch (Exception e) {
            logger.error("Error Getting Entity for mk = {}", ref);
            return false;
        }
    }

    /**
     * Depth-first walk from root using a stack, so each node is queued before its descendants;
     * children are pushed in list order and so leave in reverse. For root with children [A, B],
     * the queue is root, B and its subtree, then A. A key reached from several parents is queued
     * once.
     */
    Queue<DomainNode> getInorderTraversalOfDomainMap() {
        Map<ModelKey, Boolean> localVisited = new HashMap<>();
        Stack<DomainNode> s = new Stack<>();
        Queue<DomainNode> inOrder = new LinkedList<>();
        s.push(root);
        localVisited.put(root.flowContext, true);
        while (!s.isEmpty()) {
            DomainNode node = s.pop();
            inOrder.add(node);
            for (DomainNode child : node.children) {
                if (!localVisited.containsKey(child.flowContext)) {
                    localVisited.put(child.flowContext, true);
                    s.push(child);
                }
            }
        }
        return inOrder;
    }

    /**
     * Same walk as getInorderTraversalOfDomainMap but collected on a stack, so popping gives the
     * reverse order and a node comes out after the descendants first reached through it.
     */
    Stack<DomainNode> getPostOrderTraversalOfDomainMap() {
        Map<ModelKey, Boolean> visited = new HashMap<>();
        Stack<DomainNode> s = new Stack<>();
        Stack<DomainNode> postOrder = new Stack<>();
        s.push(root);
        visited.put(root.flowContext, true);
        while (!s.isEmpty()) {
            DomainNode node = s.pop();
            postOrder.push(node);
            for (DomainNode child : node.children) {
                if (!visited.containsKey(child.flowContext)) {
                    visited.put(child.flowContext, true);
                    s.push(child);
                }
            }
        }
        return postOrder;
    }

    /**
     * Returns absent when the entity is null, cannot be fetched or is not ILayer3DomainAware,
     * since the failed cast is caught with the other exceptions.
     */
    Optional<ILayer3DomainAware> getChildNode(ModelKey childNodeMk) {
        try {
            ILayer3DomainAware domainAware = (ILayer3DomainAware) session.get(childNodeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (domainAware != null) {
                return Optional.of(domainAware);
            }
        } catch (Exception e) {
            logger.error("Error in getting domain aware entity {}", childNodeMk, e);
        }
        return Optional.absent();
    }

    /**
     * Global domain children are the flow context keys of root's direct children only.
     */
    Result getResult(Set<LookupEntry> lookupEntries) {
        IAdminDomainService.Result result = new IAdminDomainService.Result();
        if (NullOrEmpty.isFalse(lookupEntries)) {
            result.globalLookupEntries.addAll(lookupEntries);
        }
        if (NullOrEmpty.isFalse(root.children)) {
            result.globalDomainChildren.addAll(root.children.stream()
                .filter(Objects::nonNull)
                .map(c -> c.flowContext)
                .collect(Collectors.toSet()));
        }
        return result;
    }

    /**
     * Derives the NAT domain GUID from the VRF's first GUID, creates or finds its model key, and
     * remembers the GUID for getOrCreateNatDomain.
     */
    Optional<ModelKey> getOrCreateNatDomainMkByVrf(ModelKey natVrfMk) {
        return natDomainMkByVrfMk.computeIfAbsent(natVrfMk, vrfMk -> {
            try {
                Iterable<String> guids = session.getConfigStore().getObjectGUIDForId(natVrfMk.getCustomerId(), natVrfMk.getObjectId()).get();
                if (NullOrEmpty.isTrue(guids)) {
                    return Optional.absent();
                }
                String natDomainGuid = GuidUtils.getNatDomainGuid(guids.iterator().next());
                ModelKey natDomainMk = sessionUtils.getOrCreateModelKey(cid, natDomainGuid, ObjectType.NAT_DOMAIN);
                natDomainGuidByMk.put(natDomainMk, natDomainGuid);
                return Optional.of(natDomainMk);
            } catch (Exception e) {
                logger.error("Error in get nat domain mk for vrf {}", natVrfMk, e);
                return Optional.absent();
            }
        });
    }

    /**
     * An existing NAT domain is loaded with its parent cleared so setParentChildRelation or
     * store() can set it again; otherwise a new one is built from the cached or freshly resolved
     * GUID. Neither is written here; store() does that.
     */
    Optional<NatDomain> getOrCreateNatDomain(ModelKey natDomainMk) {
        return natDomainByMk.computeIfAbsent(natDomainMk, mk -> {
            try {
                NatDomain natDomain = (NatDomain) session.get(natDomainMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (natDomain != null) {
                    natDomain.setParentDomain(null);
                    return Optional.of(natDomain);
                }
                String natDomainGuid;
                if (natDomainGuidByMk.containsKey(natDomainMk)) {
                    natDomainGuid = natDomainGuidByMk.get(natDomainMk);
                } else {
                    Iterable<String> guids = session.getConfigStore().getObjectGUIDForId(natDomainMk.getCustomerId(), natDomainMk.getObjectId()).get();
                    if (NullOrEmpty.isTrue(guids)) {
                        return Optional.absent();
                    }
                    natDomainGuid = GuidUtils.getNatDomainGuid(guids.iterator().next());
                    natDomainGuidByMk.put(natDomainMk, natDomainGuid);
                }
                natDomain = new NatDomain();
                natDomain.setObjectGuid(natDomainGuid);
                natDomain.setModelKey(natDomainMk);
                return Optional.of(natDomain);
            } catch (Exception e) {
                logger.error("Error in get nat domain mk {}", natDomainMk, e);
                return Optional.absent();
            }
        });
    }

    /**
     * Orders by object id; references sharing an object id collapse to one. For ids {7, 3} the
     * result iterates 3 then 7; null or empty input gives an empty set.
     */
    static Set<Reference> sortReferencesByObjectId(Set<Reference> refs) {
        if (NullOrEmpty.isTrue(refs)) {
            return Collections.emptySet();
        }
        Set<Reference> sortedRefs = new TreeSet<>(Comparator.comparing(ref -> ref.getModelKey().getObjectId()));
        sortedRefs.addAll(refs);
        return sortedRefs;
    }

    /**
     * Walks parent links upward from parentDomainNode; returns true when an ancestor's key equals
     * natDomainMk or a key repeats. For chain C to B to A with natDomainMk A, reaching B finds
     * parent A and returns true. The key of parentDomainNode itself is not compared.
     */
    static boolean detectCycle(ModelKey natDomainMk, DomainNode parentDomainNode) {
        Map<ModelKey, Boolean> v = new HashMap<>();
        LinkedList<DomainNode> queue = new LinkedList<>();
        queue.add(parentDomainNode);
        while (!queue.isEmpty()) {
            DomainNode currNode = queue.poll();

            if (v.containsKey(currNode.flowContext)) {
                // cycle
                return true;
            }
            v.put(currNode.flowContext, true);

            if (currNode.parentFlowContext != null) {
                if (currNode.parentFlowContext.flowContext.equals(natDomainMk)) {
                    return true;
                }
                queue.add(currNode.parentFlowContext);
            }
        }
        return false;
    }

    /**
     * True only for the two logical router object types.
     */
    static boolean isLogicalRouter(ModelKey mk) {
        if (mk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
            return true;
        }
        if (mk.getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * One association entity per short id, with its GUID derived from that id; it is written only
     * when addAssociatedEntity returns true.
     */
    private void createIdAssociationEntity(String nsxFlowContextGuid, char id, ObjectType domainOT) throws Exception {
        String shortIpGuid = GuidUtils.getShortIpAssociationGuid(id);
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity)  sessionUtils.getOrCreateObject(cid, shortIpGuid, ObjectType.ID_TO_ID_ASSOCIATION, BaseCoreEntity.PropertyName._canonical.name());
        if (idAssociationEntity.addAssociatedEntity(sessionUtils.createRef(cid, nsxFlowContextGuid, domainOT))) {
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), idAssociationEntity, ctx);
        }
    }

    /**
     * Depth-first from root; each node with a loadable flow context becomes the parent of each
     * loadable child and records those children as its child domains. A child listed under several
     * nodes ends with the parent processed last, since a child's parent is set before the child's
     * visited check.
     */
    private void setParentChildRelation() {
        Map<ModelKey, Boolean> localVisited = new HashMap<>();
        Stack<DomainNode> s = new Stack<>();
        DomainNode n;
        DomainNode child;
        s.push(root);
        while (!s.empty()) {
            n = s.pop();
            if (n == null || localVisited.containsKey(n.flowContext)) {
                continue;
            }
            localVisited.put(n.flowContext, true);
            NsxFlowContext currFlowContext = getOrCreateNsxFlowContext(n.flowContext).orNull();
            if (currFlowContext == null) {
                continue;
            }
            Reference currFlowContextRef = new Reference(n.flowContext);

            Set<Reference> childDomains = new HashSet<>();
            if (NullOrEmpty.isFalse(n.children)) {
               for (DomainNode c : n.children) {
                   child = c;
                   s.push(child);
                   NsxFlowContext childFlowContext = getOrCreateNsxFlowContext(child.flowContext).orNull();
                   if (childFlowContext == null) {
                       continue;
                   }
                   childFlowContext.setParentDomain(currFlowContextRef);
                   // A node listed among its own children is not recorded as its own child domain.
                   if (!child.flowContext.equals(currFlowContextRef.getModelKey())) {
                       childDomains.add(new Reference(child.flowContext));
                   }
               }
            }
            currFlowContext.setChildDomains(childDomains);

            if (this.adminDomainToNatDomainMapping.containsKey(n.flowContext)) {
                ModelKey natDomainMk = this.adminDomainToNatDomainMapping.get(n.flowContext);
                NatDomain currentNatDomain = getOrCreateNatDomain(natDomainMk).orNull();
                if (currentNatDomain == null) {
                    continue;
                }
                // Child NAT domains are derived from the child admin domains just set, skipping
                // any that map to this same NAT domain.
                if (NullOrEmpty.isFalse(currFlowContext.getChildDomains())) {
                    Set<Reference> childNatDomains = new HashSet<>();
                    for (Reference child1 : currFlowContext.getChildDomains()) {
                        if (this.adminDomainToNatDomainMapping.containsKey(child1.getModelKey())) {
                            ModelKey childNatDomainMk = this.adminDomainToNatDomainMapping.get(child1.getModelKey());
                            // hack: to make sure we don't put ourselves as nat domain parent-child
                            if (!childNatDomainMk.equals(natDomainMk)) {
                                childNatDomains.add(new Reference(childNatDomainMk));
                            }
                        }
                    }
                    currentNatDomain.setChildDomains(childNatDomains);
                }
                // A node is popped only after its parent processed it, so the parent admin domain
                // read here is already set; the NAT parent is set only when that parent has a NAT
                // mapping.
                if (currFlowContext.getParentDomain() != null &&
                        this.adminDomainToNatDomainMapping.containsKey(currFlowContext.getParentDomain().getModelKey())) {
                    currentNatDomain.setParentDomain(new Reference(this.adminDomainToNatDomainMapping.get(currFlowContext.getParentDomain().getModelKey())));
                }
                // Replaces the admin domains with just this node's reference.
                currentNatDomain.setAdminDomains(Sets.newHashSet(new Reference(n.flowContext)));
            }
        }
    }


    /**
     * Writes every present flow context, then every present NAT domain except the global one
     * itself.
     */
    private void store() throws Exception {
        for (Map.Entry<ModelKey, Optional<NsxFlowContext>> entry: nsxFlowContextByFlowContextMk.entrySet()) {
            Optional<NsxFlowContext> op = entry.getValue();
            if (op.isPresent()) {
                session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), op.get(), ctx);
            }
        }

        if (NullOrEmpty.isFalse(this.natDomainByMk)) {
            for (Map.Entry<ModelKey, Optional<NatDomain>> entry: this.natDomainByMk.entrySet()) {
                Optional<NatDomain> op = entry.getValue();
                if (op.isPresent()) {
                    NatDomain natDomain = op.get();
                    if (globalNatDomainRef.getModelKey().equals(entry.getKey())) {
                        continue;
                    }
                    // For example, a NAT domain with no parent, or already under the global NAT
                    // domain, is set under the global one and recorded in globalChildNatDomains.
                    if (natDomain.getParentDomain() == null || natDomain.getParentDomain().getModelKey().equals(globalNatDomainRef.getModelKey())) {
                        // nat domains without a parent are attached as children of the global nat domain
                        natDomain.setParentDomain(this.globalNatDomainRef);
                        this.globalChildNatDomains.add(entry.getKey());
                    }
                    session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), natDomain, ctx);
                }
            }
        }
    }

    /*
    ####### Static Classes #######
     */
    protected static final class DomainNode {
        /**
         * Key of this domain; traversals and cycle checks deduplicate by it.
         */
        protected final ModelKey flowContext;
        /**
         * Upward link read by detectCycle and isRoot; stays null on root.
         */
        DomainNode parentFlowContext;
        protected final List<DomainNode> children = new ArrayList<>();
        /**
         * getOrCreate returns the same instance for a key within this node's map; it does not add
         * the node to children or set its parent.
         */
        private final Map<ModelKey, DomainNode> nodeMap = new HashMap<>();

        DomainNode(ModelKey flowContext) {
            this.flowContext = flowContext;
        }

        protected boolean isRoot() {
            // True for any node whose parent link was never set, not only the tree root.
            return this.parentFlowContext == null;
        }

        DomainNode getOrCreate(ModelKey mk) {
            if (this.nodeMap.containsKey(mk)) {
                return this.nodeMap.get(mk);
            }
            DomainNode node = new DomainNode(mk);
            this.nodeMap.put(mk, node);
            return node;
        }
    }

    /**
     * Hybrid means the connection key is a TGW attachment, VPN tunnel or VMC AWS DX connection; a
     * null or invalid connection id is not hybrid.
     */
    protected boolean isHybridLookupEntry(LookupEntry le) {
        if (le == null || le.getConnectionId() == null) {
            return false;
        }
        ModelKey connectionMk = ModelKey.createIfValid(le.getConnectionId());
        if (connectionMk == null) {
            return false;
        }
        return ModelUtils.isTGWAttachment(connectionMk)
                || ModelUtils.isVPNTunnel(connectionMk)
                || ModelUtils.isVmcAwsDxConnection(connectionMk);
    }
}
