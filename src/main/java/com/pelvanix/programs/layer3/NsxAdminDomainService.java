/*
 * Builds the global layer-3 domain and the global NAT domain for one cid from the per-platform
 * admin domain services. compute() asks the NSX-T (only when the duplicate-IP feature is on),
 * NSX-V, VMC and SD-WAN services for results, one after another, and merges their lookup entries,
 * child domains and NAT child domains into the existing global domain. The NSX-V, NSX-T and VMC
 * services receive the same visited map, and getRemainingNodes later reads its keys. Graph nodes
 * whose ids are not among those keys are pointed at the global domains in parallel, and router
 * interfaces among them become the global domain's router interfaces. The two domains and a
 * NAT-enabled flag are then stored.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer3DomainAware;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsxAdminDomainService {

    private static final Logger logger = LoggerFactory.getLogger(NsxAdminDomainService.class.getName());
    private static final DebugContext ctx = DebugContext.create(NsxAdminDomainService.class.getName());

    private final int cid;

    private final ISession session;

    private final SessionUtils sessionUtils;

    private final Graph l3Graph;

    private final IAdminDomainService nsxvAdminService;

    private final IAdminDomainService nsxtAdminService;

    private final IAdminDomainService vmcAdminService;

    private final IAdminDomainService sdwanAdminService;

    private final TimeTracker timer;

    /**
     * Shared by reference with the NSX-V, NSX-T and VMC services and read only through its key
     * set. Graph nodes whose ids match a key's string form are left out of the global fallback.
     */
    private final Map<ModelKey,Boolean> visited = new HashMap<>();

    private final Layer3DomainUtils layer3DomainUtils;

    private final Layer3DomainHelper l3DomainHelper;

    /**
     * Read once at construction, so a change to the policy value takes effect only for a newly
     * built service.
     */
    private final boolean enableNSXTDuplicateIpSupport;

    /**
     * Runs the per-node lookups and stores in addDomainAwareChildren, and is supplied by the
     * caller rather than created here.
     */
    private final ListeningExecutorService executor;



    /**
     * Only l3Graph is null-checked. The same visited map is handed to three sub-services, but the
     * SD-WAN service gets only cid and session. policyManager is used here for the feature flag
     * and not kept.
     */
    public NsxAdminDomainService(int cid, Graph l3Graph, ISession session, Layer3Utils l3Utils,
                                    Layer3DomainHelper l3DomainHelper, DomainUniqueIdService uniqueIdService,
                                    IPolicyManager policyManager, ListeningExecutorService executor) {
        Preconditions.checkNotNull(l3Graph, "Layer3 Graph can't be null");
        this.cid = cid;
        this.l3Graph = l3Graph;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.l3DomainHelper = l3DomainHelper;
        this.layer3DomainUtils = new Layer3DomainUtils(cid, session, uniqueIdService);
        this.timer = new TimeTracker();
        this.nsxvAdminService = new NsxvAdminDomainService(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, this.visited);
        this.nsxtAdminService = new NsxtAdminDomainService(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, this.visited);
        this.vmcAdminService = new PolicyManagerAdminDomainService(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, this.visited);
        this.sdwanAdminService = new SDWanAdminDomainServiceV2(cid, session);
        this.enableNSXTDuplicateIpSupport =
                        policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value, IPolicyManager.PROPERTY.NSXT_DUPLICATE_IP_SUPPORT.value, false);
        this.executor = executor;
    }

    /**
     * The order of steps matters. The sub-services run before getRemainingNodes, so any keys they
     * put in visited are already excluded when the fallback assignment starts. Any exception from
     * a sub-service, a store or the key-value write ends the run, and stores that were not yet
     * reached are skipped.
     */
    public void compute() throws Exception {
        logger.info("Start Nsx Admin Domain Computation for cid {}" , cid);
        boolean isNatEnabledForCid = false;
        Layer3Domain globalDomain = layer3DomainUtils.getOrCreateL3Domain(cid, Layer3Domain.DEFAULT_DOMAIN_NAME, Layer3Domain.DEFAULT_DOMAIN);
        // A domain with no table gets a fresh empty one, and setFlowLookupTable below attaches it
        // so the merged entries persist.
        EipBasedFlowLookupTable flowLookupTable = globalDomain.getFlowLookupTable() == null ?
                        new EipBasedFlowLookupTable() : (EipBasedFlowLookupTable) globalDomain.getFlowLookupTable();

        // drop entries that are recomputed by the services below
        Set<LookupEntry> lookupEntries = flowLookupTable.getLookupEntries().stream()
                        .filter(e -> e.getType() != LookupEntry.Type.NSXT)
                        .filter(e -> e.getType() != LookupEntry.Type.NSXV)
                        .filter(e -> e.getType() != LookupEntry.Type.VMC)
                        .filter(e -> e.getType() != LookupEntry.Type.NSXT_FED)
                        .filter(e -> e.getType() != LookupEntry.Type.NSXT_MANAGER)
                        .filter(e -> e.getFlowContext().getModelKey().getObjectType() != ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE)
                        .collect(Collectors.toSet());

        // Keeps existing children except five reference types, which the sub-services are expected
        // to resupply. For example, a NAT or other-typed reference survives, while an
        // NSXT_FLOW_CONTEXT reference is dropped and must come back through a Result.
        Set<ModelKey> childDomains = globalDomain.getChildDomains()
                                                 .stream()
                                                 .filter(Objects::nonNull)
                                                 .filter(r -> r.getModelKey().getObjectType() != ObjectType.LAYER3_DOMAIN_VALUE)
                                                 .filter(r -> r.getModelKey().getObjectType() != ObjectType.NSXT_FLOW_CONTEXT_VALUE)
                                                 .filter(r -> r.getModelKey().getObjectType() != ObjectType.POLICYMANAGER_FLOW_CONTEXT_VALUE)
                                                 .filter(r -> r.getModelKey().getObjectType() != ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN_VALUE)
                                                 .filter(r -> r.getModelKey().getObjectType() != ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE)
                                                 .map(Reference::getModelKey)
                                                 .collect(Collectors.toSet());

        // Starts empty rather than from the stored NAT domain's children, so the setChildDomains
        // call below replaces the previous list completely.
        Set<ModelKey> childNatDomainsForGlobal = new HashSet<>();

        // The policy lookup defaults to false, so without the system value no NSX-T entries,
        // children or NAT domains are added.
        if(enableNSXTDuplicateIpSupport) {
            logger.info("Populating NSX-T entries");
            IAdminDomainService.Result nsxtResult = nsxtAdminService.compute();
            if(NullOrEmpty.isFalse(nsxtResult.globalLookupEntries)) {
                lookupEntries.addAll(nsxtResult.globalLookupEntries);
            }

            if(NullOrEmpty.isFalse(nsxtResult.globalDomainChildren)) {
                childDomains.addAll(nsxtResult.globalDomainChildren);
            }

            if(NullOrEmpty.isFalse(nsxtResult.globalChildNatDomains)) {
                // NAT is counted as enabled only when NSX-T or NSX-V reports NAT children.
                isNatEnabledForCid = true;
                childNatDomainsForGlobal.addAll(nsxtResult.globalChildNatDomains);
            }
        }

        logger.info("Populating NSX-V entries");
        // Runs unconditionally. Its result is merged in the same three steps as NSX-T.
        IAdminDomainService.Result nsxvResult = nsxvAdminService.compute();

        if(NullOrEmpty.isFalse(nsxvResult.globalLookupEntries)) {
            lookupEntries.addAll(nsxvResult.globalLookupEntries);
        }

        if(NullOrEmpty.isFalse(nsxvResult.globalDomainChildren)) {
            childDomains.addAll(nsxvResult.globalDomainChildren);
        }

        if(NullOrEmpty.isFalse(nsxvResult.globalChildNatDomains)) {
            isNatEnabledForCid = true;
            childNatDomainsForGlobal.addAll(nsxvResult.globalChildNatDomains);
        }

        logger.info("Populating VMC entries");
        IAdminDomainService.Result vmcResult = vmcAdminService.compute();
        if(NullOrEmpty.isFalse(vmcResult.globalLookupEntries)) {
            lookupEntries.addAll(vmcResult.globalLookupEntries);
        }
        if(NullOrEmpty.isFalse(vmcResult.globalDomainChildren)) {
            childDomains.addAll(vmcResult.globalDomainChildren);
        }
        if(NullOrEmpty.isFalse(vmcResult.globalChildNatDomains)) {
            // VMC NAT children are added to the global NAT domain but do not set
            // isNatEnabledForCid.
            childNatDomainsForGlobal.addAll(vmcResult.globalChildNatDomains);
        }

        // Only lookup entries and child domains are read from the SD-WAN result, so NAT children
        // it might report are ignored.
        IAdminDomainService.Result sdwanResult = sdwanAdminService.compute();
        logger.info("Populating SD_WAN entries");
        if(NullOrEmpty.isFalse(sdwanResult.globalLookupEntries)) {
            lookupEntries.addAll(sdwanResult.globalLookupEntries);
        }
        if(NullOrEmpty.isFalse(sdwanResult.globalDomainChildren)) {
            childDomains.addAll(sdwanResult.globalDomainChildren);
        }

        //update the global domain
        flowLookupTable.setLookupEntries(lookupEntries);
        // Set also when the table was newly created above, otherwise a domain without a table
        // would lose the merged entries.
        globalDomain.setFlowLookupTable(flowLookupTable);

        // Replaces the child list with the merged set. Duplicates across services collapse because
        // childDomains is a Set of ModelKey.
        globalDomain.setChildDomains(Reference.toReferences(childDomains));

        // Fetched or created under a fixed identifier, so every run reuses one NAT domain per cid.
        // Its name and children are overwritten each time.
        NatDomain globalNatDomain = sessionUtils.getOrCreateObject(cid, "global-nat-domain", ObjectType.NAT_DOMAIN, BaseCoreEntity.PropertyName._canonical.name());

        globalNatDomain.setName("Global");
        globalNatDomain.setChildDomains(Reference.toReferences(childNatDomainsForGlobal));

        timer.start("getRemainingNodes");
        // Timed separately from the assignment step. Both timings appear in the final log line.
        List<Node> remainingNodes = getRemainingNodes();
        logger.info("No of remaining nodes: {}", remainingNodes.size());
        timer.stop("getRemainingNodes");

        // These references come from the helper rather than from the objects just modified.
        // Entities linked below get these references as their layer-3 and NAT domains.
        Reference globalRef = new Reference(l3DomainHelper.getDefaultDomain(cid));
        Reference globalNatDomainRef = new Reference(l3DomainHelper.getGlobalNatDomain(cid));

        timer.start("putRemainingInGlobal");
        Set<ModelKey> globalRIs = addDomainAwareChildren(remainingNodes, globalRef, globalNatDomainRef);
        timer.stop("putRemainingInGlobal");

        // Only router interfaces from the remaining nodes are recorded here, and any earlier list
        // is replaced.
        globalDomain.setRouterInterfaces(Reference.toReferences(globalRIs));

        // The global domain is stored before the NAT domain. Both use the same canonical property
        // and debug context.
        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), globalDomain, ctx);

        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), globalNatDomain, ctx);
        logger.info("isNatEnabledForCid for cid {} is {}" , cid , isNatEnabledForCid);
        // The flag is written as the string "true" or "false". The trailing get() blocks until the
        // write completes, so a failed write surfaces as an exception from compute.
        session.getConfigStore().getKeyValStore().set(cid, Layer3DomainHelper.getNATEnabledKey(), Boolean.toString(isNatEnabledForCid), Long.MAX_VALUE).get();
        logger.info("Done NSX Admin domain computations {}, Timings {}" , cid , StringUtils.removeNewLines(timer.toString()));
    }


    /**
     * A semaphore of 100 permits caps in-flight tasks. For 250 nodes, the 101st acquire waits
     * until some task finishes and releases a permit. Each task returns a key only for router
     * interfaces and null otherwise. If any task fails, allAsList fails and get() throws, even
     * though the stores made by other tasks remain.
     */
    private Set<ModelKey> addDomainAwareChildren(List<Node> remainingNodes, Reference globalRef,
                                                               Reference globalNatDomainRef) throws Exception {

        int BATCH_SIZE = 100;
        final Semaphore semaphore = new Semaphore(BATCH_SIZE);
        List<ListenableFuture<ModelKey>> futures = new ArrayList<>();

        for (Node n : remainingNodes) {
            semaphore.acquire(1);
            ListenableFuture<ModelKey> f =
                            this.executor.submit(() -> {
                                // Nodes without an id are skipped without touching the session.
                                if (NullOrEmpty.isTrue(n.getId())) {
                                    return null;
                                }

                                ModelKey mk = ModelKey.create(n.getId());
                                // Blocks the worker thread on the session future. A missing entity
                                // yields null and is not counted.
                                IEntity iEntity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                                if (iEntity == null) {
                                    return null;
                                }

                                // Only domain-aware entities are modified and stored, but a
                                // non-aware router-interface key is still returned below.
                                if(iEntity instanceof ILayer3DomainAware) {
                                    ILayer3DomainAware domainAware = (ILayer3DomainAware) iEntity;
                                    domainAware.setLayer3Domain(globalRef);
                                    domainAware.setNatDomain(globalNatDomainRef);
                                    session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), iEntity, ctx);
                                }

                                // keys of this type become router interfaces of the global domain
                                if (mk.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE) {
                                    return mk;
                                }

                                return null;

                            });

            // The permit is released on completion whether the task succeeded or failed, so a
            // failing task cannot stall the submit loop. directExecutor runs the release on the
            // completing thread.
            f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());

            futures.add(f);
        }

        // Nulls from skipped or non-interface nodes are dropped, and the Set removes duplicate
        // keys.
        return Futures.allAsList(futures).get().stream().filter(mk -> mk != null)
                                .collect(Collectors.toSet());
    }


    /**
     * Node ids are compared with ModelKey.getKey strings. When visited is empty, every graph node
     * is returned.
     */
    private List<Node> getRemainingNodes() {
        Set<String> visitedMks = visited.keySet().stream().map(ModelKey::getKey).collect(Collectors.toSet());
        if (NullOrEmpty.isFalse(visitedMks)) {
            return this.l3Graph.getNodes(n -> !visitedMks.contains(n.getId()));
        }

        return this.l3Graph.getNodes();

    }


}
