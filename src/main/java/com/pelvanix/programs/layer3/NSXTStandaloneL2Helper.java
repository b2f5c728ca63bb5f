/*
 * Finds NSX Policy segments of the 'DISCONNECTED' type and, for each realized NSX-T layer 2
 * network with no gateway router interfaces, assigns a layer 3 domain and the global NAT domain
 * and stores it. It also collects lookup entries per NSX-T manager. The flow is:
 * getNSXTStandaloneL2 searches the segments, loads their realized NSX-T L2s, and takes network
 * addresses from their numbered interfaces. It then builds lookup entries keyed by manager
 * reference and writes domains back through setDomainsInL2. Manager-to-flow-context references are
 * cached in nsxtRefToNsxtDomainRefMap, which getNSXTManagerRefForNSXTDomain reads in reverse. The
 * caller's visited map is shared state, so each L2 is updated at most once across calls that pass
 * the same map.
 */
package com.pelvanix.programs.layer3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.NumberedNetworkInterfaceDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.common.utils.CommonUtils.logException;
import static com.pelvanix.common.utils.IPolicyManager.NAMESPACE;
import static com.pelvanix.common.utils.IPolicyManager.PROPERTY;
import static com.pelvanix.common.utils.NullOrEmpty.isFalse;
import static com.pelvanix.common.utils.NullOrEmpty.isTrue;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;
import static com.pelvanix.model.core.Reference.toReferences;
import static com.pelvanix.model.protobufs.ObjectType.NSXT_MANAGER;
import static com.pelvanix.model.protobufs.ObjectType.NSXT_MANAGER_FLOW_CONTEXT;

public class NSXTStandaloneL2Helper {

    /**
     * Uses getClass() rather than a fixed class, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final int customerId;
    private final ISession session;

    /**
     * Stays null if loading fails in the production constructor, in which case
     * isNSXTStandaloneL2DomainFeatureEnabled reports the feature as off.
     */
    private IPolicyManager policyManager;

    // key is NSX-T manager reference, value is its NSX-T manager flow context reference
    private final HashMap<Reference, Reference> nsxtRefToNsxtDomainRefMap = new HashMap<>();

    /**
     * Search query text passed to SearchUtils.runSearch; it selects the policy segments this
     * helper treats as standalone L2s.
     */
    private final String L2_SEGMENT = "NSX Policy Segment where Type = 'DISCONNECTED'";

    /**
     * Only the production constructor sets this, so objects built through the testing constructor
     * pass null to session.store.
     */
    private DebugContext ctx;
    private SearchUtils searchUtils;
    private SessionUtils sessionUtils;

    /**
     * Written as the NAT domain of every L2 updated in setDomainsInL2.
     */
    private Reference globalNatDomainRef;
    /**
     * Wrapped in a Reference to form the default lookup entry added when a flow context node is
     * first attached to the root.
     */
    private ModelKey globalDomainMk;

    /**
     * Takes every collaborator as an argument, so no config store, schema or search client is
     * built here.
     */
    @VisibleForTesting
    public NSXTStandaloneL2Helper(int customerId,
                                  ISession session,
                                  SearchUtils searchUtils,
                                  Reference globalNatDomainRef,
                                  ModelKey globalDomainMk,
                                  IPolicyManager policyManager) {
        this.customerId = customerId;
        this.session = session;
        this.searchUtils = searchUtils;
        this.globalNatDomainRef = globalNatDomainRef;
        this.globalDomainMk = globalDomainMk;
        this.sessionUtils = new SessionUtils(session);
        this.policyManager = policyManager;
    }

    /**
     * Builds its own policy manager, schema, Elasticsearch client and SearchUtils from the
     * session's config store.
     */
    public NSXTStandaloneL2Helper(int customerId,
                                  ISession session,
                                  Reference globalNatDomainRef,
                                  ModelKey globalDomainMk) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.ctx = DebugContext.create(this.getClass().getName());

        this.globalNatDomainRef = globalNatDomainRef;
        this.globalDomainMk = globalDomainMk;
        // If any step fails, only the error is logged; policyManager or searchUtils may then stay
        // null, and getNSXTStandaloneL2 checks for both.
        try {
            this.policyManager =
                    PolicyManager.loadFromSystemProperties(session.getConfigStore());
            Schema schema = AnnotationSchemaFactory.getSchema();

            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
            DataModel dataModel = DataModelFactory.createFromResources();
            this.searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient, false);
        } catch (Exception e) {
            logger.error("Error building searchUtils", e);
        }
    }

    /**
     * Returns a map from NSX-T manager reference to lookup entries. It also stores updated L2
     * networks and segments, and adds their keys to visited. Errors during the search or the
     * fetches are logged and end the scan early, and the map built so far is returned.
     */
    public Map<Reference, Set<LookupEntry>> getNSXTStandaloneL2(Map<ModelKey, Boolean> visited) {
        // Pre-seeded with one empty set per known NSX-T manager, so managers without standalone
        // L2s still appear in the result.
        Map<Reference, Set<LookupEntry>> nsxtRefToLookUpEntries = getNSXTRefLookupEntriesMap();

        // With the feature off, callers still get the pre-seeded map of empty sets.
        if (!isNSXTStandaloneL2DomainFeatureEnabled()) {
            return nsxtRefToLookUpEntries;
        }

        // Unlike the disabled-feature case, this path returns a fresh empty map rather than the
        // pre-seeded one.
        if (searchUtils == null) {
            logger.warn("SearchUtils is not initialised");
            return new HashMap<>();
        }

        try {
            Set<ModelKey> l2Mks = new HashSet<>();
            ListenableFuture<SearchUtils.QueryResult> queryResult =
                    searchUtils.runSearch(customerId, L2_SEGMENT);
            // Converts each search hit into a non-canonical ModelKey; checked exceptions inside
            // the callback are rethrown unchecked and end up in the outer catch.
            queryResult.get().docIds.mkIter((idx, cid, ot, oid) -> {
                try {
                    ModelKey candMk = new ModelKey(cid, ot, oid, false);
                    l2Mks.add(candMk);
                    return true;
                } catch (Exception e){
                    throw Throwables.propagate(e);
                }
            });
            logger.info("Size of Standalone l2 mks {}", l2Mks.size());
            // Loads every matched segment in one batch; missing entities come back as null and are
            // skipped below.
            Iterable<PolicyManagerSegment> policyManagerSegments = sessionUtils.<PolicyManagerSegment>getEntities(l2Mks, _canonical.name()).get();
            for (PolicyManagerSegment policyManagerSegment: policyManagerSegments) {
                if (policyManagerSegment == null) {
                    logger.warn("PolicyManager Segment is null");
                    continue;
                }

                // The segment's realized entities are loaded as NSX-T layer 2 networks, one
                // segment possibly mapping to several.
                Set<Reference> realizedEntities = policyManagerSegment.getRealizedEntities();
                Set<ModelKey> nsxtL2Mk = Reference.toModelKeys(realizedEntities);
                Iterable<NSXTLayer2Network> nsxtLayer2Networks =
                        sessionUtils.<NSXTLayer2Network>getEntities(nsxtL2Mk, _canonical.name()).get();
                // Holds the manager of the last NSX-T L2 accepted in this segment; the segment
                // itself is then assigned that manager's flow context.
                Reference nsxtManagerRef = null;
                boolean setPolicy = false;
                for (NSXTLayer2Network nsxtLayer2Network : nsxtLayer2Networks) {
                    // Skips L2s already handled, either earlier in this run or by the caller, and
                    // L2s without a manager, since no flow context can be derived for them.
                    if (nsxtLayer2Network == null || nsxtLayer2Network.getManager() == null ||
                            visited.containsKey(nsxtLayer2Network.getModelKey())) {
                        continue;
                    }

                    // An NSX-T L2 with gateway router interfaces is not standalone, so it gets
                    // neither lookup entries nor domains.
                    if (nsxtLayer2Network.getGatewayRouterNetworkInterfaces().size() > 0) {
                        logger.warn("Policy L2 {} is disconnected, NSX-T L2 {} has RI " ,
                                policyManagerSegment.getModelKey(),
                                nsxtLayer2Network.getModelKey());
                        continue;
                    }

                    Reference nsxtRef = nsxtLayer2Network.getManager();
                    Set<Reference> numberedNetworkInterfaces = nsxtLayer2Network.getNumberedNetworkInterfaces();
                    Set<ModelKey> nicModelKeys = Reference.toModelKeys(numberedNetworkInterfaces);
                    logger.info("Size of nic {} for l2 {}", numberedNetworkInterfaces.size(), nsxtLayer2Network.getModelKey());

                    if (!visited.containsKey(nsxtLayer2Network.getModelKey())) {
                        // Only the addresses of the first interface that yields any are used; see
                        // getNetworkAddressAssociatedWithL2.
                        Set<IpAddress> networkAddressAssociatedWithL2 = getNetworkAddressAssociatedWithL2(nicModelKeys);
                        if (networkAddressAssociatedWithL2.size() > 0) {
                            addLookUpEntryInMap(networkAddressAssociatedWithL2,
                                    nsxtLayer2Network,
                                    nsxtRefToLookUpEntries);
                        }
                    }

                    // Marks the L2 visited and stores it with its manager's flow context as layer
                    // 3 domain.
                    setDomainsInL2(nsxtLayer2Network, nsxtRef, visited);
                    setPolicy = true;
                    nsxtManagerRef = nsxtRef;
                }

                // The segment is updated only if at least one of its NSX-T L2s passed the checks
                // above.
                if (setPolicy && nsxtManagerRef != null) {
                    setDomainsInL2(policyManagerSegment, nsxtManagerRef, visited);
                }
            }
        } catch(Exception e) {
            logException(logger, e, "Exception while getting standalone L2s");
        }

        logger.info("Size of Map associated with standalone L2 {}", nsxtRefToLookUpEntries.size());
        return nsxtRefToLookUpEntries;
    }

    /**
     * Lists all NSX-T manager keys for the customer and maps each reference to an empty set. On
     * error it logs and returns whatever it has, possibly an empty map.
     */
    private Map<Reference, Set<LookupEntry>> getNSXTRefLookupEntriesMap() {
        Map<Reference, Set<LookupEntry>> nsxtRefToLookUpEntries = new HashMap<>();
        try {
            Iterable<ModelKey> mks = session.getAllModelKeys(customerId, NSXT_MANAGER, _canonical.name()).get();
            // isFalse from NullOrEmpty guards this block, so nothing is added when the key list is
            // empty or absent.
            if (isFalse(mks)) {
                Set<Reference> nsxtReferences = toReferences(mks);
                nsxtReferences.forEach(ref -> nsxtRefToLookUpEntries.put(ref, new HashSet<>()));
            }
        } catch (Exception e) {
            logException(logger, e, "Error while getting NSX-T Manager");
        }
        logger.info("Size of NSX-T Reference Map {}", nsxtRefToLookUpEntries.size());
        return nsxtRefToLookUpEntries;
    }

    /**
     * Walks the given interface keys through their denormalized VnicDO to the numbered interface
     * parent, and turns each listed network address into an IpAddress from its CIDR.
     */
    private Set<IpAddress> getNetworkAddressAssociatedWithL2(Set<ModelKey> nicModelKeys) {
        Set<IpAddress> ipAddresses = new HashSet<>();
        boolean addedNetworkAddress = false;
        // Set iteration order decides which interface is picked first, so with several candidate
        // interfaces the chosen one is not fixed.
        for(ModelKey nic: nicModelKeys) {
            VnicDO vnicDO = sessionUtils.getDenorm(nic, VnicDO.newBuilder());
            // Interfaces without a denormalized record, a virtual NIC parent, or a numbered
            // interface parent add nothing, and the loop moves on.
            if(vnicDO != null && vnicDO.hasVirtualNicParent()) {
                if (vnicDO.getVirtualNicParent().hasNumberednetworkinterfaceParent()) {
                    NumberedNetworkInterfaceDO numberedNetworkInterfaceParent =
                            vnicDO.getVirtualNicParent().getNumberednetworkinterfaceParent();
                    List<com.pelvanix.model.protobufs.IpAddress> ipAddressesList = numberedNetworkInterfaceParent.getIpAddressesList();
                    for(com.pelvanix.model.protobufs.IpAddress ipAddress: ipAddressesList) {
                        ipAddresses.add(IpAddress.createFromCidr(ipAddress.getNetworkAddress()));
                        addedNetworkAddress = true;
                    }
                }
            }
            // Stops after the first interface that added any address; later interfaces are never
            // read.
            if (addedNetworkAddress) {
                break;
            }
        }
        return ipAddresses;
    }

    /**
     * Works on both NSX-T L2s and policy segments through the shared Layer2Network type.
     */
    private void setDomainsInL2(Layer2Network layer2Network,
                                Reference nsxtRef,
                                Map<ModelKey, Boolean> visited) throws Exception {
        ModelKey l2Mk = layer2Network.getModelKey();
        if(visited.containsKey(l2Mk)) {
            logger.info("Returning as already visited {}", l2Mk);
            return;
        }
        // Marked visited before the store, so if the store throws, the key stays in visited and
        // the L2 is not retried with the same map.
        visited.put(l2Mk, true);
        // Can be null if the flow context reference could not be built; that null is then written
        // as the layer 3 domain.
        Reference nsxtManagerFlowContextRef = getOrCreateNSXTManagerFlowContextRef(nsxtRef);
        layer2Network.setLayer3Domain(nsxtManagerFlowContextRef);
        layer2Network.setNatDomain(globalNatDomainRef);
        session.store(customerId, _canonical.name(), layer2Network, ctx);
    }

    /**
     * Adds one lookup entry per address under the L2's manager, creating the manager's set if it
     * was not pre-seeded.
     */
    private void addLookUpEntryInMap(Set<IpAddress> ipAddresses,
                                     NSXTLayer2Network nsxtLayer2Network,
                                     Map<Reference, Set<LookupEntry>> nsxtRefToLookupEntry) {
        Reference nsxtRef = nsxtLayer2Network.getManager();
        Reference extendedL3Domain = nsxtLayer2Network.getExtendedL3Domain();
        if(!nsxtRefToLookupEntry.containsKey(nsxtRef)) {
            nsxtRefToLookupEntry.put(nsxtRef, new HashSet<>());
        }
        ipAddresses.forEach(ipAddress -> {
            logger.info("IpAddress added {} for nic {}", ipAddress.getNetworkAddress(), nsxtLayer2Network.getModelKey());
            // An extended layer 3 domain on the L2 takes priority; otherwise the entry points to
            // the manager's flow context, which is looked up or created once per manager and
            // cached.
            if (extendedL3Domain != null) {
                nsxtRefToLookupEntry.get(nsxtRef).add(NsxAdminDomainUtils.getLookupEntry(ipAddress, extendedL3Domain));
            } else {
                nsxtRefToLookupEntry.get(nsxtRef).add(NsxAdminDomainUtils.getLookupEntry(ipAddress,
                        getOrCreateNSXTManagerFlowContextRef(nsxtRef)));
            }
        });
    }

    /**
     * Caches only successful results; a null from creation is not stored, so the next call for the
     * same manager tries again.
     */
    public final Reference getOrCreateNSXTManagerFlowContextRef(Reference nsxtRef) {
        Reference nsxtDomainRef = nsxtRefToNsxtDomainRefMap.get(nsxtRef);
        if (nsxtDomainRef != null) {
            return nsxtDomainRef;
        }
        try {
            Reference referenceForL3Domain = createReferenceForNSXTManagerDomain(customerId,
                    nsxtRef.getModelKey(),
                    session,
                    logger);
            if (referenceForL3Domain == null) {
                return null;
            }
            // Later calls for this manager return this reference, and
            // getNSXTManagerRefForNSXTDomain can map it back.
            nsxtRefToNsxtDomainRefMap.put(nsxtRef, referenceForL3Domain);
            return referenceForL3Domain;
        } catch (Exception e) {
            logException(logger, e, String.format("Error in fetching flow context for nsxt: %s",
                    nsxtRef.getModelKey()));
            return null;
        }
    }

    /**
     * Linear scan over the cache. It returns the first manager whose cached flow context has this
     * key, or null if no flow context with this key has been cached by this helper yet.
     */
    public final Reference getNSXTManagerRefForNSXTDomain(ModelKey mk) {
        for (Map.Entry<Reference, Reference> entry: nsxtRefToNsxtDomainRefMap.entrySet()) {
            if (entry.getValue().getModelKey().equals(mk)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Appends the given entries to the flow context's lookup table, which must be an
     * EipBasedFlowLookupTable or the cast throws. It then ensures the context's node hangs
     * directly under root.
     */
    public void populateEntriesForStandaloneL2(
            Set<LookupEntry> lookupEntries,
            NsxFlowContext nsxtManagerFlowContext,
            ModelKey nsxtManagerFlowContextMk,
            BaseNsxAdminDomainService.DomainNode root) {

        if(nsxtManagerFlowContext == null){
            return;
        }
        ((EipBasedFlowLookupTable)nsxtManagerFlowContext.getFlowLookupTable())
                .getLookupEntries()
                .addAll(lookupEntries);

        // getOrCreate on root returns the existing node for this key or a new one, so repeated
        // calls reuse the same node.
        BaseNsxAdminDomainService.DomainNode nsxtDomainNode = root.getOrCreate(nsxtManagerFlowContextMk);

        // Only on first attachment does the table get a default entry for the global domain, so
        // repeated calls do not add it again.
        if(!root.children.contains(nsxtDomainNode)){
            // We are setting default domain without VRF
            ((EipBasedFlowLookupTable)nsxtManagerFlowContext.getFlowLookupTable())
                    .getLookupEntries()
                    .add(NsxAdminDomainUtils.getDefaultLookupEntry(new Reference(globalDomainMk)));
            logger.info("Setting root for NSX-T without vrf {}",
                    nsxtManagerFlowContextMk);
            root.children.add(nsxtDomainNode);
            // Links the node back to root so the two-way parent/child relation holds.
            nsxtDomainNode.parentFlowContext = root;
        }
    }

    /**
     * Resolves the manager's object id to its GUIDs and derives the flow context GUID from the
     * first one through GuidUtils, then builds a reference of type NSXT_MANAGER_FLOW_CONTEXT. Any
     * failure is logged and yields null.
     */
    protected Reference createReferenceForNSXTManagerDomain(int customerId,
                                                          ModelKey nsxtMgrMk,
                                                          ISession session,
                                                          Logger log) {
        try {
            Iterable<String> guids = session.getConfigStore().getObjectGUIDForId(customerId, nsxtMgrMk.getObjectId()).get();
            // NullOrEmpty.isTrue here means no GUID was found, so there is nothing to derive from.
            if(isTrue(guids)) {
                return null;
            }
            String nsxtFlowContextGuid = GuidUtils.getNSXTManagerFlowContextGuid(guids.iterator().next());
            // A null or empty derived GUID also yields null rather than a reference.
            if(!isFalse(nsxtFlowContextGuid)) {
                return null;
            }
            return sessionUtils.createRef(customerId, nsxtFlowContextGuid, NSXT_MANAGER_FLOW_CONTEXT);
        } catch (Exception e) {
            logException(log, e, String.format("Error in fetching flow context for nsxt: %s", nsxtMgrMk), new HashSet<>());
            return null;
        }
    }

    /**
     * Reads the ENABLE_NSXT_STANDALONE_L2_DOMAIN feature value for this customer, defaulting to
     * false, and returns false if no policy manager was loaded.
     */
    private boolean isNSXTStandaloneL2DomainFeatureEnabled() {
        if (policyManager == null) {
            return false;
        }
        return policyManager.getSystemValue(
                this.customerId,
                NAMESPACE.FEATURES.value,
                PROPERTY.ENABLE_NSXT_STANDALONE_L2_DOMAIN.value,
                false);
    }
}
