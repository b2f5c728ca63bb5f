/*
 * Resolves the identifiers found in Netopa latency entity ids (host IPs, vnic and pnic ids, vmknic
 * IPs, interface ids) into config-store object guids, and builds the guid of a pair entity from
 * the guids of its two sides. Each public lookup wraps its arguments in a Key and reads one of
 * four Guava LoadingCaches. The loaders query the config store at the clock time of the load and
 * mostly turn a missing object into an absent Optional, so misses are cached just like hits.
 * getNetopaEntityGuid is the top-level path: it parses an entity id, resolves each side through
 * getGuid or getVmknicDetails, and combines the results with ProgramFunctions. One shared instance
 * is created lazily by getInstance.
 */
package com.pelvanix.programs.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.latency.Netopa;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.latency.InterfaceType;
import com.pelvanix.latency.NetopaDataSource;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.LatencyUtil;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.flow.base.FlowRawStats;
import com.pelvanix.model.latency.InterfaceToNicIdAssociationEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.lookup.FlowStatsEntityGuidFinder;
import com.pelvanix.programs.store.latency.NetopaLatencyUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All mutable lookup state lives in the four caches. The injected collaborators are set once in
 * the constructor and only read afterwards, so every caller of the shared instance sees the same
 * cached results.
 */
public class NetopaGuidFinder {
    private static final Logger logger = LoggerFactory.getLogger(NetopaGuidFinder.class.getName());

    /**
     * The bound applies to each of the four caches separately, not to all of them together. As a
     * cache nears this size, Guava evicts entries that have been used less recently.
     */
    private static final int MAX_ENTRIES = 100000;

    private final ConfigStore configStore;
    private final Layer3DomainHelper l3DomainHelper;
    private final ReporterCache reporterCache;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Entries, including cached absent results, are reloaded only
     * once this long has passed since they were written. So a guid that appears in the store just
     * after a miss stays unresolved for up to 30 minutes.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000; // 30 min

    /**
     * Holds the results of getGuid(Key, long). The value is wrapped in Optional because a Guava
     * loader may not return null, and the wrapper lets a miss be cached like a hit.
     */
    private final LoadingCache<Key, Optional<String>> guidCache;

    /**
     * Holds the vmknic guid, server guid and server type that belong to a vmknic IP, as computed
     * by getVmknicAndServerGuid.
     */
    private final LoadingCache<Key, Optional<VmknicDetails>> vmknicCache;
    /**
     * Volatile so that the unsynchronized first read in getInstance sees a fully constructed
     * instance once another thread has published it.
     */
    private static volatile NetopaGuidFinder instance;

    /**
     * Turns a host address into a host guid. getGuid, getGuidForPnic, getGuidForVnic, getGuidForVM
     * and getNetopaEntityGuid all depend on it.
     */
    private FlowStatsEntityGuidFinder statsEntityGuidFinder;

    /**
     * Maps a cid to the layer-3 domain keys that getVmkNicModelKeyFromIp searches. It is filled by
     * loadDomains.
     */
    private final LoadingCache<Integer, List<ModelKey>> cidDomainCache;
    /**
     * Holds the results of the private getInterfaceDetails. Failed loads are not stored here,
     * because that loader rethrows instead of returning absent.
     */
    private final LoadingCache<Key, Optional<InterfaceDetails>> interfaceDetailsCache;


    /**
     * All four caches share one size bound and one expiry. Each loader stamps its store reads with
     * the clock time at which it runs, so a cached value reflects the store as it was at the first
     * request for that key.
     */
    private NetopaGuidFinder(ConfigStore configStore, Layer3DomainHelper l3DomainHelper, ReporterCache reporterCache,
            int cacheExpiryInMillis, FlowStatsEntityGuidFinder flowStatsEntityGuidFinder) {
        this.configStore = configStore;
        this.l3DomainHelper = l3DomainHelper;
        this.reporterCache = reporterCache;

        this.cidDomainCache = CacheBuilder.newBuilder().maximumSize(NetopaGuidFinder.MAX_ENTRIES)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Integer, List<ModelKey>>() {
                    @Override
                    public List<ModelKey> load(Integer key) throws Exception {
                        // loadDomains may throw. Guava then wraps the exception,
                        // cidDomainCache.get throws, and nothing is cached for that cid.
                        return loadDomains(key, l3DomainHelper, configStore);
                    }
                });

        this.guidCache = CacheBuilder.newBuilder().maximumSize(NetopaGuidFinder.MAX_ENTRIES)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<String>>() {
                    @Override
                    public Optional<String> load(Key key) {
                        // getGuid(Key, long) catches its own exceptions, so in practice this load
                        // ends with a present or absent Optional rather than failing.
                        return getGuid(key, Clock.instance().getCurrentTimeMillis());
                    }
                });

        this.vmknicCache = CacheBuilder.newBuilder().maximumSize(NetopaGuidFinder.MAX_ENTRIES)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<VmknicDetails>>() {
                    @Override
                    public Optional<VmknicDetails> load(Key key) throws Exception {
                        // The absent result for an unknown or ambiguous vmknic IP is cached too,
                        // so each later request with the same key returns absent without touching
                        // the store until expiry.
                        return getVmknicAndServerGuid(key, Clock.instance().getCurrentTimeMillis());
                    }
                });

        this.interfaceDetailsCache = CacheBuilder.newBuilder().maximumSize(NetopaGuidFinder.MAX_ENTRIES)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<InterfaceDetails>>() {
                    @Override
                    public Optional<InterfaceDetails> load(Key key) {
                        // Unlike the other loaders, this one lets its exception escape. cache.get
                        // then throws and no entry is stored, so the next request for the same key
                        // tries again.
                        return getInterfaceDetails(key, Clock.instance().getCurrentTimeMillis());
                    }
                });

        this.statsEntityGuidFinder = flowStatsEntityGuidFinder;
    }

    /**
     * Uses double-checked locking: the outer check skips the lock once the instance exists, and
     * the inner check stops two racing threads from both constructing it. Only the arguments of
     * the call that creates the instance are used. Later calls get the existing instance whatever
     * they pass.
     */
    public static NetopaGuidFinder getInstance(ConfigStore configStore, Layer3DomainHelper l3DomainHelper,
            ReporterCache reporterCache, FlowStatsEntityGuidFinder flowStatsEntityGuidFinder) {
        if (instance == null) {
            synchronized (NetopaGuidFinder.class) {
                if (instance == null)
                    instance = new NetopaGuidFinder(configStore, l3DomainHelper, reporterCache,
                            CACHE_EXPIRY_IN_MILLS, flowStatsEntityGuidFinder);
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static void destroy() {
        if (instance != null)
            instance = null;
    }

    /**
     * When NAT is enabled for the cid, the result holds the key of every latest canonical
     * LAYER3_DOMAIN stored under that cid. It is empty if none are found, in which case every
     * vmknic IP lookup for the cid misses. Otherwise the result holds only the cid's default
     * domain.
     */
    private List<ModelKey> loadDomains(int cid, Layer3DomainHelper l3DomainHelper, ConfigStore configStore)
            throws Exception {
        List<ModelKey> domains = new ArrayList<>();
        if (l3DomainHelper.isNatEnabled(cid)) {
            Iterable<Layer3Domain> allDomains = ConfigStoreUtils.retrieveAllLatest(configStore,
                    BaseCoreEntity.PropertyName._canonical.name(), ObjectType.LAYER3_DOMAIN.getNumber(),
                    Layer3Domain.class, cid);
            if (NullOrEmpty.isFalse(allDomains)) {
                for (Layer3Domain domain : allDomains) {
                    domains.add(domain.getModelKey());
                }
            }
        } else {
            domains.add(l3DomainHelper.getDefaultDomain(cid));
        }
        return domains;
    }

    /**
     * The Key includes hostIp and version. So the same entity id asked for under another host IP
     * or version is loaded and cached as a separate entry, even for types whose loader ignores
     * those fields.
     */
    public final Optional<String> getGuid(int cid, ObjectType objectType, String entityId, String hostIp, int version)
            throws Exception {
        Key key = new Key(cid, objectType, entityId, hostIp, version);
        return guidCache.get(key);
    }

    /**
     * The loader reads entityId with Integer.parseInt, so entityId must be the decimal int form of
     * an IPv4 address, as produced by IpAddressUtils.ipToInt. hostIp is not read by the loader,
     * but it still separates cache entries.
     */
    public final Optional<VmknicDetails> getVmknicDetails(int cid, ObjectType objectType, String entityId,
            String hostIp, int version) throws Exception {
        Key key = new Key(cid, objectType, entityId, hostIp, version);
        return vmknicCache.get(key);
    }

    /**
     * A present result is only possible for CIF and VNIC keys. A loader failure reaches the caller
     * as the exception thrown by the Guava cache, and nothing is cached.
     */
    public final Optional<InterfaceDetails> getInterfaceDetails(int cid, ObjectType objectType, String entityId,
            String hostIp, int version) throws Exception {
        Key key = new Key(cid, objectType, entityId, hostIp, version);
        return interfaceDetailsCache.get(key);
    }

    /**
     * Chooses the lookup by object type. Types without a case, such as VMKNIC and CIF, give
     * absent. Any exception from a lookup is logged and also turned into absent.
     */
    private Optional<String> getGuid(Key key, long ts) {
        try {
            switch (key.objectType) {
            case VNIC:
                return getGuidForVnic(key, ts);
            case SWITCH_PORT:
                return getGuidForPnic(key, ts);
            case NSXT_FABRIC_NODE:
            case NSXT_TRANSPORT_NODE:
            case HOST:
                // For the three host-like types, the entity id itself is the address passed to the
                // flow-stats finder. The key's hostIp plays no part here.
                return statsEntityGuidFinder.getGuid(key.cid, FlowRawStats.Reporter.EntityType.HOST, key.entityId,
                        null);
            case VM:
                return getGuidForVM(key, ts);
            case GENERIC_NETWORK_INTERFACE:
                return getInterfaceGuid(key, ts);
            default:
                return Optional.absent();
            }
        } catch (Exception e) {
            logger.error("Error getting guid for key {}, error:{}", key, e);
        }
        return Optional.absent();
    }

    /**
     * entityId is an IPv4 address in decimal int form, which intToIp renders in dotted form. For
     * each domain of the cid, the method builds the endpoint-IP entity guid from the address, the
     * ENDPOINT type and the domain's object id, then loads that entity at ts. It signals every
     * miss with null rather than an Optional, and callers check for null.
     */
    private ModelKey getVmkNicModelKeyFromIp(Key key, long ts) {
        String vmkNicIp = IpAddressUtils.intToIp(Integer.parseInt(key.entityId));
        logger.info("Finding guid for vmkNic IP {}", vmkNicIp);
        try {
            List<ModelKey> domainsMk = cidDomainCache.get(key.cid);
            int domainCount = 0;
            // Domains are tried in list order, and the first one that yields exactly one vmknic
            // returns straight away. For example, with domains D1 and D2: if D1 has a single
            // vmknic for the IP, D2 is never examined. If D1 has two vmknics and D2 also has
            // numbered interfaces for the IP, domainCount reaches 2 and the method returns null.
            for (ModelKey mk : domainsMk) {
                String eioGuid = GuidUtils.getIPEntityGuid(IpAddressUtils.intToIp(Integer.parseInt(key.entityId)),
                        IPAddressType.ENDPOINT, mk.getObjectId());
                Optional<EndpointIPEntity> eipo = ConfigStoreUtils.retrieveCanonicalObjectByGuid(key.cid, configStore,
                        eioGuid, EndpointIPEntity.ENTITY_TYPE, EndpointIPEntity.class, ts);
                EndpointIPEntity eip = eipo.orNull();
                // A domain is counted when the IP has any numbered interface in it, even if none
                // of those interfaces is a vmknic.
                if (eip != null && NullOrEmpty.isFalse(eip.getNumberedNetworkInterfaces())) {
                    domainCount++;
                    if (domainCount > 1) {
                        logger.warn("vmknic ip address {} present in more than 1 domain, hence skipping", vmkNicIp);
                        return null;
                    }
                    // keep only the vmknic references
                    Set<ModelKey> vmknicMks = eip.getNumberedNetworkInterfaces().stream()
                            .filter(r -> r.getModelKey().getObjectType() == ObjectType.VMKNIC_VALUE)
                            .map(Reference::getModelKey).collect(Collectors.toSet());
                    // An IP shared by two distinct vmknics in the same domain yields no key here,
                    // and the loop moves on to the next domain.
                    if (NullOrEmpty.isFalse(vmknicMks) && vmknicMks.size() == 1)
                        return vmknicMks.iterator().next();
                }
            }
        } catch (Exception e) {
            logger.error("Error in getting vmknic object key {}", key, e);
        }
        logger.warn("Couldn't find vmknic entity for ip {} ", vmkNicIp);
        return null;
    }

    /**
     * Follows vmknic IP, then the Vmknic object, then its server reference, then every guid stored
     * for the server's object id. It returns the lexicographically smallest of those guids, so the
     * choice does not depend on the order the store returns them. For example, {"h-2", "h-1"}
     * gives "h-1".
     */
    private Optional<String> getGuidForHost(Key key, long ts) {
        try {
            ModelKey vmknicMk = getVmkNicModelKeyFromIp(key, ts);
            if (vmknicMk == null)
                return Optional.absent();
            // The async retrieval is awaited with get(), so this runs synchronously on the loading
            // thread.
            Vmknic vmknic = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, vmknicMk, Vmknic.class, ts)
                    .get();
            if (vmknic == null || vmknic.getServer() == null)
                return Optional.absent();
            // One object id can map to several guids, which is why the guids are sorted before one
            // is chosen.
            Iterable<String> guids = configStore.getObjectGUIDForId(key.cid, vmknic.getServer().getModelKey()
                    .getObjectId()).get();
            if (NullOrEmpty.isFalse(guids)) {
                List<String> sortedGuids = Lists.newArrayList(guids);
                Collections.sort(sortedGuids);
                return Optional.of(sortedGuids.get(0));
            }
        } catch (Exception e) {
            logger.error("Error in getting vmknic guid for key {}", key, e);
        }
        logger.warn("Couldn't find guid for Host ip {} ", IpAddressUtils.intToIp(Integer.parseInt(key.entityId)));
        return Optional.absent();
    }

    /**
     * key.hostIp finds the host, and key.entityId is the pnic id. The guid that pnic would have on
     * that host is built, then compared with the actual guid of each pnic switch port the host
     * references. A guid is returned only if a port with that guid really exists on the host.
     */
    private Optional<String> getGuidForPnic(Key key, long ts) {
        try {
            logger.info("calculating guid for pnic:{}", key.entityId);

            // The flow-stats finder is handed the host address. Its Optional is converted to null
            // so that a single isTrue check covers both a missing and an empty guid.
            String hostGuid = statsEntityGuidFinder.getGuid(key.cid, FlowRawStats.Reporter.EntityType.HOST,
                    key.hostIp, null).orNull();
            if (NullOrEmpty.isTrue(hostGuid))
                return Optional.absent();

            HostData host = ConfigStoreUtils.retrieveObjectAsync(key.cid, configStore, hostGuid,
                    HostData.ENTITY_TYPE, BaseCoreEntity.PropertyName._canonical.name(), HostData.class, ts).get();
            if (host == null)
                return Optional.absent();

            Set<Reference> pnicRefs = host.getPnicSwitchPorts();
            for (Reference pnicRef : pnicRefs) {
                Optional<SwitchPort> pnic = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore,
                        pnicRef.getModelKey(), SwitchPort.class, ts).get();
                // Comparing with Optional.absent() is the same test as !isPresent(). A port that
                // cannot be loaded is skipped, not treated as a failure.
                if (pnic.equals(Optional.absent())) {
                    logger.warn("Could not find pnic, Host IP:{}, pnic modelkey:{}",
                            IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), pnicRef.getModelKey().getKey());
                    continue;
                }
                String actualPnicGuid = pnic.get().getObjectGuid();
                if (NullOrEmpty.isFalse(actualPnicGuid)) {
                    String pnicId = key.entityId;
                    // The expected guid depends only on the host guid and the pnic id, so it is
                    // the same on every pass of the loop.
                    String expectedPnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, pnicId);
                    if (expectedPnicGuid.equals(actualPnicGuid))
                        return Optional.of(actualPnicGuid);
                }
            }
        } catch (Exception e) {
            logger.error("Error in getting pnic guid for key {}", key, e);
        }

        return Optional.absent();
    }

    /**
     * LatencyUtil splits the entity id into two parts. Their meaning depends on key.version: VM
     * name and guest interface name in version 1, VM uuid and MAC address in version 2. If parsing
     * fails, the result is absent whatever the version.
     */
    private Optional<String> getGuidForVnic(Key key, long ts) {
        logger.info("calculating guid for vnic:{}", key.entityId);
        logger.info("version of netopa VnicPnicInfo entity {}", key.version);
        LatencyUtil.NetopaVnicIdentifier netopaVnicIdentifier = LatencyUtil.getVMNameInterfaceNameFromVnicId(key.entityId);
        if(null == netopaVnicIdentifier){
            logger.info("Parsing failed for entity id {}",key.entityId);
            return Optional.absent();
        }
        switch (key.version) {
            // Version 1 walks host, then VMs, then vnics by name. It finds the host from
            // key.hostIp, picks the VM on that host with the given name, and looks among its vnics
            // for the given guest interface name.
            case 1:
                try {
                    String vmName = netopaVnicIdentifier.vmName;
                    String interfaceName = netopaVnicIdentifier.interfaceName;// parsed from entityId

                    String hostGuid = statsEntityGuidFinder.getGuid(key.cid, FlowRawStats.Reporter.EntityType.HOST,
                            key.hostIp, null).orNull();
                    if (NullOrEmpty.isTrue(hostGuid))
                        return Optional.absent();

                    HostData host = ConfigStoreUtils.retrieveObjectAsync(key.cid, configStore, hostGuid,
                            HostData.ENTITY_TYPE, BaseCoreEntity.PropertyName._canonical.name(), HostData.class, ts).get();
                    if (host == null)
                        return Optional.absent();

                    Set<Reference> vmRefs = host.getVirtualMachines();
                    for (Reference vmRef : vmRefs) {
                        Optional<VirtualMachineData> vm = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(
                                configStore, vmRef.getModelKey(), VirtualMachineData.class, ts).get();
                        if (vm.equals(Optional.absent())) {
                            logger.warn("Could not find vm, Host IP:{}, vm modelkey:{}",
                                    IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmRef.getModelKey().getKey());
                            continue;
                        }
                        // Only the first VM on the host with a matching name is searched. If none
                        // of its vnics match, the method returns absent without looking at any
                        // other VM of the same name.
                        if (vmName.equals(vm.get().getName())) {
                            Set<Reference> vnicRefs = vm.get().getVnics();
                            for (Reference vnicRef : vnicRefs) {
                                Optional<Vnic> vnic = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore,
                                        vnicRef.getModelKey(), Vnic.class, ts).get();
                                if (vnic.equals(Optional.absent())) {
                                    logger.warn("Could not find vnic, Host IP:{}, vm name:{}, vnic modelkey:{}",
                                            IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmName, vnicRef
                                            .getModelKey().getKey());
                                    continue;
                                }
                                logger.info("vnic guid:{}", vnic.get().getObjectGuid());
                                if (interfaceName.equals(vnic.get().getGuestInterfaceName())) {
                                    logger.info("interfaceName matched");
                                    return Optional.of(vnic.get().getObjectGuid());
                                }
                            }
                            logger.warn("None of the vnics interface name of vm:{}, matched with :{}", vmName,
                                    interfaceName);
                            return Optional.absent();
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error in getting vnic guid for key {}", key, e);
                }

                return Optional.absent();
            // Version 2 looks the VM up by uuid through the id association that uuid has with the
            // VM type and "VM_MANAGER". The host IP is not used to pick the VM here; it only
            // appears in log messages.
            case 2:
                String vmUuid = netopaVnicIdentifier.vmName;
                String vnicMacAddress = netopaVnicIdentifier.interfaceName;
                String idAssociationGuidForVM =
                        IdAssociationEntity.getObjectGuid(vmUuid, ObjectType.VM, "VM_MANAGER");
                try {
                    IdAssociationEntity idAssociationEntityForVM = ConfigStoreUtils.retrieveObjectAsync(key.cid,
                            configStore, idAssociationGuidForVM, IdAssociationEntity.ENTITY_TYPE,
                            BaseCoreEntity.PropertyName._canonical.name(), IdAssociationEntity.class, ts).get();
                    if (null == idAssociationEntityForVM) {
                        logger.info("idAssociationEntityForVM not found for VM uuid {}", vmUuid);
                        return Optional.absent();
                    }
                    Set<Reference> associatedEntities = idAssociationEntityForVM.getAssociatedEntities();
                    if (NullOrEmpty.isTrue(associatedEntities)) {
                        logger.info("associatedEntities not found for VM uuid {}", vmUuid);
                        return Optional.absent();
                    }
                    // Every VM associated with the uuid is searched, and the first vnic whose
                    // physical address equals the MAC string wins. The comparison is exact string
                    // equality, so letter case and separators must match what the store holds.
                    for (Reference associatedEntity : associatedEntities) {
                        Reference vmRef = associatedEntity;
                        Optional<VirtualMachineData> vmData = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(
                                configStore, vmRef.getModelKey(), VirtualMachineData.class, ts).get();
                        if (!vmData.isPresent()) {
                            logger.warn("Could not find vm, Host IP:{}, vm modelkey:{}",
                                    IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmRef.getModelKey().getKey());
                            continue;
                        }
                        Set<Reference> vnicRefs = vmData.get().getVnics();
                        for (Reference vnicRef : vnicRefs) {
                            Optional<Vnic> vnic = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore,
                                    vnicRef.getModelKey(), Vnic.class, ts).get();
                            if (!vnic.isPresent()) {
                                logger.warn("Could not find vnic, Host IP:{}, vm uuid:{}, vnic modelkey:{}",
                                        IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmUuid, vnicRef
                                        .getModelKey().getKey());
                                continue;
                            }
                            logger.info("vnic guid:{}", vnic.get().getObjectGuid());
                            if (vnicMacAddress.equals(vnic.get().getPhysicalAddress())) {
                                logger.info("MAC address {} matched for vnic mk {}", vnicMacAddress, vnic.get()
                                        .getModelKey());
                                return Optional.of(vnic.get().getObjectGuid());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures in version 2 are logged through CommonUtils and fall through to the
                    // absent result below.
                    CommonUtils.logException(logger, e, String.format("Error in getting vnic guid for key %s",
                            key.toString()));
                }

                logger.info("no guid found for vnic entity id {}", key.entityId);
                return Optional.absent();
            // Any version other than 1 or 2 gives absent. Because the version is part of the key,
            // that miss is cached for the version.
            default:
                logger.warn("Invalid version {} for vnic guid {}", key.version, key.entityId);
                return Optional.absent();
        }
    }

    /**
     * Resolves a vmknic IP the same way getGuidForHost does. It returns the vmknic's own guid, the
     * first server guid in the store's iteration order (not the sorted smallest), and the server's
     * object type.
     */
    private Optional<VmknicDetails> getVmknicAndServerGuid(Key key, long ts) {
        try {
            ModelKey vmknicMk = getVmkNicModelKeyFromIp(key, ts);
            if (null == vmknicMk)
                return Optional.absent();

            Vmknic vmknic = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, vmknicMk, Vmknic.class, ts)
                    .get();
            if (vmknic == null || vmknic.getServer() == null)
                return Optional.absent();

            Iterable<String> serverGuids = configStore.getObjectGUIDForId(key.cid,
                    vmknic.getServer().getModelKey().getObjectId()).get();
            if (NullOrEmpty.isTrue(serverGuids))
                return Optional.absent();

            // The server's type is taken from the numeric object type in its model key, through
            // ObjectType.valueOf.
            return Optional.of(new VmknicDetails(vmknic.getObjectGuid(), serverGuids.iterator().next(), ObjectType
                    .valueOf(vmknic.getServer().getModelKey().getObjectType())));
        } catch (Exception e) {
            logger.error("Error in getting vmknic details for vmknic Ip: {}",
                    IpAddressUtils.intToIp(Integer.parseInt(key.entityId)));
        }

        return Optional.absent();
    }

    /**
     * The entity id goes through the same parser as vnic ids. Only the first part is used: the VM
     * name in version 1, the VM uuid in version 2.
     */
    private Optional<String> getGuidForVM(Key key, long ts) {

        logger.info("calculating guid for vm:{}", key.entityId);

        LatencyUtil.NetopaVnicIdentifier netopaVnicIdentifier = LatencyUtil.getVMNameInterfaceNameFromVnicId(key.entityId);
        if(null == netopaVnicIdentifier){
            logger.warn("Parsing failed for entity id {}",key.entityId);
            return Optional.absent();
        }

        logger.info("version of netopa VM entity {}", key.version);

        switch (key.version) {
            // Version 1 returns the guid of the first VM on the key's host whose name equals the
            // parsed name.
            case 1:
                try {
                    String vmName = netopaVnicIdentifier.vmName;

                    String hostGuid = statsEntityGuidFinder.getGuid(key.cid, FlowRawStats.Reporter.EntityType.HOST,
                            key.hostIp, null).orNull();
                    if (NullOrEmpty.isTrue(hostGuid))
                        return Optional.absent();

                    HostData host = ConfigStoreUtils.retrieveObjectAsync(key.cid, configStore, hostGuid,
                            HostData.ENTITY_TYPE, BaseCoreEntity.PropertyName._canonical.name(), HostData.class, ts).get();
                    if (host == null)
                        return Optional.absent();

                    Set<Reference> vmRefs = host.getVirtualMachines();
                    for (Reference vmRef : vmRefs) {
                        Optional<VirtualMachineData> vm = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(
                                configStore, vmRef.getModelKey(), VirtualMachineData.class, ts).get();
                        if (vm.equals(Optional.absent())) {
                            logger.warn("Could not find vm, Host IP:{}, vm modelkey:{}",
                                    IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmRef.getModelKey().getKey());
                            continue;
                        }
                        if (vmName.equals(vm.get().getName()))
                            return Optional.of(vm.get().getObjectGuid());
                    }
                } catch (Exception e) {
                    logger.error("Error in getting VM guid for key:{}", key, e);
                }
                return Optional.absent();
            // A uuid can be associated with several VMs. Version 2 narrows them to the single VM
            // whose host has a vmknic with the key's host IP.
            case 2:
                String vmUuid = netopaVnicIdentifier.vmName;
                String idAssociationGuidForVM =
                        IdAssociationEntity.getObjectGuid(vmUuid, ObjectType.VM, "VM_MANAGER");
                try {
                    IdAssociationEntity idAssociationEntityForVM = ConfigStoreUtils.retrieveObjectAsync(key.cid,
                            configStore, idAssociationGuidForVM, IdAssociationEntity.ENTITY_TYPE,
                            BaseCoreEntity.PropertyName._canonical.name(), IdAssociationEntity.class, ts).get();
                    if (null == idAssociationEntityForVM) {
                        logger.info("idAssociationEntityForVM not found for VM uuid {}", vmUuid);
                        return Optional.absent();
                    }
                    Set<Reference> associatedEntities = idAssociationEntityForVM.getAssociatedEntities();
                    if (NullOrEmpty.isTrue(associatedEntities)) {
                        logger.info("associatedEntities not found for VM uuid {}", vmUuid);
                        return Optional.absent();
                    }

                    Reference vmRef = null;
                    EntityUtils entityUtils = new EntityUtils();
                    // The model graph reads through a session opened at the current clock time. It
                    // is used only to follow each VM's "host" relation, while the VM itself is
                    // loaded at ts.
                    IReadSession session = SessionFactory.getInstance().getReadSession(configStore,
                            Clock.instance().getCurrentTimeMillis());
                    ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
                    // VMs with no host, or whose host lacks the IP, are skipped, and a second
                    // match gives absent. For example, with VM-a on host H1 and VM-b on host H2,
                    // and hostIp matching only a vmknic of H1, only VM-a is kept and its guid is
                    // returned. If both hosts carried that IP, the result would be absent.
                    for (Iterator<Reference> entityItr = associatedEntities.iterator(); entityItr.hasNext(); ) {
                        Reference currentVMRef = entityItr.next();
                        HostData host = entityUtils.getRelatedObject(modelGraph, currentVMRef.getModelKey(),
                                "host", HostData.class);

                        if (null == host || !doesHostIpMatch(key.hostIp, host, ts)) {
                            continue;
                        }
                        if (null != vmRef) {
                            logger.error("Two Vms match for the same UUID, Host IP Combination  {} {}", vmUuid,
                                    key.hostIp);
                            return Optional.absent();
                        }
                        vmRef = currentVMRef;
                    }
                    if (null == vmRef) {
                        logger.info(
                                "Couldn't find the correct vm. AssociatedEntities Size{}, vmUUID {} , hostIP {}",
                                associatedEntities.size(), vmUuid, key.hostIp);
                        return Optional.absent();

                    }
                    // The chosen reference is loaded again as VirtualMachineData so that the guid
                    // comes from the stored VM.
                    Optional<VirtualMachineData> vmData = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(
                            configStore, vmRef.getModelKey(), VirtualMachineData.class, ts).get();
                    if (!vmData.isPresent()) {
                        logger.warn("Could not find vm, Host IP:{}, vm modelkey:{}",
                                IpAddressUtils.intToIp(Integer.parseInt(key.hostIp)), vmRef.getModelKey().getKey());
                        return Optional.absent();
                    }
                    logger.info("guid found for VM uuid {}, guid {}", vmUuid, vmData.get().getObjectGuid());
                    return Optional.of(vmData.get().getObjectGuid());
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, String.format("Error in getting VM guid for key:%s", key));
                }
                logger.info("no guid found for VM uuid {}", vmUuid);
                return Optional.absent();
            default:
                logger.warn("Invalid version {} for VM guid {}", key.version, key.entityId);
                return Optional.absent();
        }
    }

    /**
     * expectedIp is an IPv4 address in decimal int form, compared as an int with ipToInt of each
     * address, so differences in text form cannot cause a mismatch. Integer.parseInt runs before
     * the loop and outside the per-vmknic try, so a non-numeric value throws to the caller.
     * Non-IPv4 addresses are skipped. A vmknic that fails to load is logged and skipped. The
     * method returns true at the first matching address.
     */
    public boolean doesHostIpMatch(String expectedIp, HostData host, long ts) {
        Set<Reference> vmknics = host.getVmknics();
        int expIp = Integer.parseInt(expectedIp);

        for (Reference vmknicRef : vmknics) {
            try {
                Vmknic vmknic =
                        ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore, vmknicRef.getModelKey(),
                                Vmknic.class, ts).get().orNull();
                if (null == vmknic)
                    continue;

                for (IpAddress ipAddress : vmknic.getIpAddresses()) {
                    if (!IpAddressUtils.isIPv4Address(ipAddress.getIpAddress())) {
                        continue;
                    }
                    if (expIp == IpAddressUtils.ipToInt(ipAddress.getIpAddress())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                logger.error("Error fetching the vmknic for reference " + vmknicRef.getModelKey().getKey(), e);
            }
        }
        return false;
    }

    /**
     * Compares against the names of the Netopa entity type constants. Any other string, including
     * null, gives null, because equals is called on the constant and not on the argument.
     */
    public ObjectType getOTForNetopaEntity(String netopaEntityType) {
        if (Netopa.Entity.Type.PNIC.name().equals(netopaEntityType)) {
            return ObjectType.SWITCH_PORT;
        } else if (Netopa.Entity.Type.VNIC_PNIC.name().equals(netopaEntityType)) {
            return ObjectType.NETOPA_VNIC_PNIC_INFO;
        } else if (Netopa.Entity.Type.VTEP_VTEP.name().equals(netopaEntityType)) {
            return ObjectType.NETOPA_VTEP_VTEP_INFO;
        } else if (Netopa.Entity.Type.VNIC_VNIC.name().equals(netopaEntityType)) {
            return ObjectType.NETOPA_VNIC_VNIC_INFO;
        } else if (Netopa.Entity.Type.INTERFACE_PAIR.name().equals(netopaEntityType)) {
            return ObjectType.INTERFACE_PAIR_INFO;
        } else if (Netopa.Entity.Type.INTERFACE_PNIC.name().equals(netopaEntityType)) {
            return ObjectType.INTERFACE_PNIC_PAIR_INFO;
        }
        return null;
    }

    /**
     * Each case parses entityId with its own LatencyUtil parser, resolves every side through the
     * caches, and combines the side guids with ProgramFunctions. A failed parse or any missing
     * side gives null. Exceptions thrown by the caches, and by enum name lookups, propagate to the
     * caller.
     */
    public String getNetopaEntityGuid(int cid, String batchManagerId, ObjectType netopaEntityObjectType,
            String entityId) throws Exception {
        switch (netopaEntityObjectType) {
            case SWITCH_PORT:
                LatencyUtil.NetopaPnicIdentifier netopaPnicIdentifier = LatencyUtil.getHostIpAndPnicIdFromMor(entityId);
                if(null == netopaPnicIdentifier)
                    return null;

                String hostGuid = statsEntityGuidFinder.getGuid(cid, FlowRawStats.Reporter.EntityType.HOST,
                        netopaPnicIdentifier.hostIp, batchManagerId).orNull();
                if (NullOrEmpty.isTrue(hostGuid)) {
                    return null;
                }

                // The pnic guid is built directly from the host guid and the pnic id. Unlike
                // getGuidForPnic, this does not check that the port exists on the host.
                return ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, netopaPnicIdentifier.pnicId);

            case NETOPA_VNIC_PNIC_INFO:
                LatencyUtil.NetopaVnicPnicIdentifier netopaVnicPnicIdentifier = LatencyUtil.getHostIpVnicIdPnicIdFromMor(entityId);
                if(null == netopaVnicPnicIdentifier)
                    return null;

                // Both sides use the parsed host IP and version. The pnic lookup ignores the
                // version, but the version still separates its cache entries.
                String vnicGuid = getGuid(cid, ObjectType.VNIC, netopaVnicPnicIdentifier.vnicId,
                        netopaVnicPnicIdentifier.hostIp, netopaVnicPnicIdentifier.version).orNull();
                if (NullOrEmpty.isTrue(vnicGuid)) {
                    return null;
                }

                String pnicGuid = getGuid(cid, ObjectType.SWITCH_PORT, netopaVnicPnicIdentifier.pnicId,
                        netopaVnicPnicIdentifier.hostIp, netopaVnicPnicIdentifier.version).orNull();
                if (NullOrEmpty.isTrue(pnicGuid)) {
                    return null;
                }
                return ProgramFunctions.getNetopaVnicPnicGuid(vnicGuid, pnicGuid);

            case NETOPA_VTEP_VTEP_INFO:
                LatencyUtil.NetopaVtepVtepIdentifier netopaVtepVtepIdentifier = LatencyUtil.getVtepIpsFromMor(entityId);
                if(null == netopaVtepVtepIdentifier)
                    return null;

                // Each VTEP address is turned into the decimal int form the vmknic loader expects.
                // hostIp is null, which Key accepts because equals and hashCode go through
                // Objects.
                VmknicDetails vmknic1Details = getVmknicDetails(cid, ObjectType.VMKNIC,
                        String.valueOf(IpAddressUtils.ipToInt(netopaVtepVtepIdentifier.vtep1Ip)), null,
                        netopaVtepVtepIdentifier.version).orNull();
                if (null == vmknic1Details)
                    return null;

                VmknicDetails vmknic2Details = getVmknicDetails(cid, ObjectType.VMKNIC,
                        String.valueOf(IpAddressUtils.ipToInt(netopaVtepVtepIdentifier.vtep2Ip)), null,
                        netopaVtepVtepIdentifier.version).orNull();
                if (null == vmknic2Details)
                    return null;

                // Only the two vmknic guids make up the pair guid. The server details in
                // VmknicDetails are not used here.
                return ProgramFunctions.getNetopaVtepVtepInfoGuid(vmknic1Details.vmknicGuid, vmknic2Details.vmknicGuid);

            case NETOPA_VNIC_VNIC_INFO:
                LatencyUtil.NetopaVnicVnicIdentifier netopaVnicVnicIdentifier = LatencyUtil.getHostIpVnicIdVnicIdFromMor(entityId);
                if(null == netopaVnicVnicIdentifier)
                    return null;

                // Source and destination vnics are both resolved against the same parsed host IP.
                String srcVnicGuid = getGuid(cid, ObjectType.VNIC, netopaVnicVnicIdentifier.srcVnic,
                        netopaVnicVnicIdentifier.hostIp, netopaVnicVnicIdentifier.version).orNull();
                if (NullOrEmpty.isTrue(srcVnicGuid)) {
                    return null;
                }

                String dstVnicGuid = getGuid(cid, ObjectType.VNIC, netopaVnicVnicIdentifier.dstVnic,
                        netopaVnicVnicIdentifier.hostIp, netopaVnicVnicIdentifier.version).orNull();
                if (NullOrEmpty.isTrue(dstVnicGuid)) {
                    return null;
                }
                return ProgramFunctions.getNetopaVnicVnicGuid(srcVnicGuid, dstVnicGuid);

            case INTERFACE_PAIR_INFO:
                LatencyUtil.InterfacePairIdentifier pairIdentifier = LatencyUtil.NetopaInterfacePairIdFromMor(entityId);
                if(null == pairIdentifier)
                    return null;

                // InterfaceType.valueOf throws IllegalArgumentException for a name it does not
                // know, and that exception leaves this method.
                ObjectType if1OT = NetopaLatencyUtils.getOTForInterfaceType(InterfaceType.valueOf(pairIdentifier.interface1Type));
                ObjectType if2OT = NetopaLatencyUtils.getOTForInterfaceType(InterfaceType.valueOf(pairIdentifier.interface2Type));
                // With the NSXV data source the mapped types are used as they are. With NSXT, CIF
                // and VNIC become GENERIC_NETWORK_INTERFACE, so getGuid resolves them through the
                // interface-to-NIC id association. Any other data source gives null.
                if (NetopaDataSource.NSXV.name().equals(pairIdentifier.dataSource))
                    return getInterfacePairEntityGuid(cid, pairIdentifier, if1OT, if2OT);
                else if (NetopaDataSource.NSXT.name().equals(pairIdentifier.dataSource)) {
                    if (if1OT == ObjectType.CIF || if1OT == ObjectType.VNIC) {
                        if1OT = ObjectType.GENERIC_NETWORK_INTERFACE;
                    }
                    if (if2OT == ObjectType.CIF || if2OT == ObjectType.VNIC) {
                        if2OT = ObjectType.GENERIC_NETWORK_INTERFACE;
                    }
                    return getInterfacePairEntityGuid(cid, pairIdentifier, if1OT, if2OT);
                } else {
                    return null;
                }

            case INTERFACE_PNIC_PAIR_INFO:
                LatencyUtil.InterfacePnicPairIdentifier pnicPairIdentifier =
                        LatencyUtil.NetopaInterfacePnicPairIdFromMor(entityId);
                if(null == pnicPairIdentifier)
                    return null;

                // if1OT was declared in the INTERFACE_PAIR_INFO case. Java switch cases share one
                // block scope, so the variable can be assigned here without that case having run.
                if1OT = NetopaLatencyUtils.getOTForInterfaceType(InterfaceType.valueOf(pnicPairIdentifier.interfaceType));

                if (NetopaDataSource.NSXV.name().equals(pnicPairIdentifier.dataSource))
                    return getInterfacePnicPairEntityGuid(cid, pnicPairIdentifier, if1OT, ObjectType.SWITCH_PORT);
                else if (NetopaDataSource.NSXT.name().equals(pnicPairIdentifier.dataSource)) {
                    if1OT = if1OT == ObjectType.CIF || if1OT == ObjectType.VNIC ? ObjectType.GENERIC_NETWORK_INTERFACE : if1OT;
                    return getInterfacePnicPairEntityGuid(cid, pnicPairIdentifier, if1OT, ObjectType.SWITCH_PORT);
                } else {
                    return null;
                }

            default:
        }
        return null;
    }

    /**
     * The first side is resolved with if1OT, the second with if2OT, which is SWITCH_PORT at every
     * call in this class. reporterIp is the host address for both lookups. vnicGuid holds
     * whichever interface type if1OT names.
     */
    private String getInterfacePnicPairEntityGuid(int cid, LatencyUtil.InterfacePnicPairIdentifier pnicPairIdentifier,
            ObjectType if1OT, ObjectType if2OT) throws Exception {
        String vnicGuid = getGuid(cid, if1OT, pnicPairIdentifier.interfaceId,
                pnicPairIdentifier.reporterIp, pnicPairIdentifier.version).orNull();
        if (NullOrEmpty.isTrue(vnicGuid)) {
            return null;
        }

        String pnicGuid = getGuid(cid, if2OT, pnicPairIdentifier.pnicId,
                pnicPairIdentifier.reporterIp, pnicPairIdentifier.version).orNull();
        if (NullOrEmpty.isTrue(pnicGuid)) {
            return null;
        }
        return ProgramFunctions.getInterfacePairInfoGuid(vnicGuid, pnicGuid);
    }

    /**
     * When both sides are VMKNIC, their addresses are converted to decimal int form and resolved
     * through the vmknic cache. Any other pair goes through getGuid per side. A pair with only one
     * VMKNIC side reaches the else branch, where getGuid has no VMKNIC case, so the result is
     * null.
     */
    private String getInterfacePairEntityGuid(int cid, LatencyUtil.InterfacePairIdentifier pairIdentifier,
            ObjectType if1OT, ObjectType if2OT) throws Exception {
        if (ObjectType.VMKNIC == if1OT && ObjectType.VMKNIC == if2OT) {
            VmknicDetails vtep1Details = getVmknicDetails(cid, ObjectType.VMKNIC,
                    String.valueOf(IpAddressUtils.ipToInt(pairIdentifier.interface1)),
                    pairIdentifier.reporterIp, pairIdentifier.version).orNull();
            if (null == vtep1Details)
                return null;

            VmknicDetails vtep2Details = getVmknicDetails(cid, ObjectType.VMKNIC,
                    String.valueOf(IpAddressUtils.ipToInt(pairIdentifier.interface2)),
                    pairIdentifier.reporterIp, pairIdentifier.version).orNull();
            if (null == vtep2Details)
                return null;

            return ProgramFunctions.getInterfacePairInfoGuid(vtep1Details.vmknicGuid, vtep2Details.vmknicGuid);
        } else {
            String if1Guid = getGuid(cid, if1OT, pairIdentifier.interface1,
                    pairIdentifier.reporterIp, pairIdentifier.version).orNull();
            if (NullOrEmpty.isTrue(if1Guid)) {
                return null;
            }

            String if2Guid = getGuid(cid, if2OT, pairIdentifier.interface2,
                    pairIdentifier.reporterIp, pairIdentifier.version).orNull();
            if (NullOrEmpty.isTrue(if2Guid)) {
                return null;
            }
            return ProgramFunctions.getInterfacePairInfoGuid(if1Guid, if2Guid);
        }
    }

    /**
     * Resolves the interface guid through getInterfaceGuid whatever the key's type, then follows a
     * type-specific chain to a VM reference and then to the VM's host. A CIF goes through its pod
     * (node and services) and its logical port to the VM. A VNIC goes directly to its VM. For a
     * VNIC, nodeGuid and serviceGuids stay null.
     */
    private Optional<InterfaceDetails> getInterfaceDetails(Key key, long ts) {
        String interfaceGuid = null;
        String nodeGuid = null;
        String hostGuid = null;
        Reference vmRef = null;
        Set<String> serviceGuids = null;
        try {
            interfaceGuid = getInterfaceGuid(key, ts).orNull();
            if (NullOrEmpty.isTrue(interfaceGuid)) {
                logger.warn("Interface guid is null, interface id {}, customer id {}", key.entityId, key.cid);
                return Optional.absent();
            }

            if (key.objectType == ObjectType.CIF) {
                CIF cif =
                        ConfigStoreUtils.retrieveCanonicalObjectByGuid(key.cid, configStore, interfaceGuid,
                                "com.pelvanix.model.core.CIF.config", CIF.class, ts).orNull();
                if (null == cif || null == cif.getConnectedTo() || null == cif.getLp()) {
                    logger.warn(
                            "cif is null or cif is not connected to any pod or cif LP is null, cifGuid:{}, customerId:{}",
                            interfaceGuid, key.cid);
                    return Optional.absent();
                }

                KubernetesPod kubernetesPod =
                        ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore, cif.getConnectedTo()
                                        .getModelKey(), KubernetesPod.class, ts).get().orNull();
                // A pod with no services is also rejected. As a result, every CIF result this
                // loader returns has a non-empty serviceGuids.
                if (null == kubernetesPod || null == kubernetesPod.getNodeRef() || NullOrEmpty.isTrue(kubernetesPod
                        .getServices())) {
                    logger.warn("pod is null or pod's node is null, cifGuid:{}, podModelKey:{}, customerId:{}",
                            interfaceGuid, cif.getConnectedTo().getModelKey(), key.cid);
                    return Optional.absent();
                }
                // Service references are reduced to their guids, and the set merges any
                // duplicates.
                serviceGuids = kubernetesPod.getServices()
                        .stream()
                        .map(Reference::getObjectGuid)
                        .collect(Collectors.toSet());

                nodeGuid = kubernetesPod.getNodeRef().getObjectGuid();

                NSXTLogicalPort lp =
                        ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore, cif.getLp().getModelKey(),
                                NSXTLogicalPort.class, ts).get().orNull();
                if (null == lp || null == lp.getVirtualMachine()) {
                    logger.warn("cifLp is null or vm ref is null for lp {},  cifGuid:{}, customerId:{}",
                            cif.getLp().getModelKey(), interfaceGuid, key.cid);
                    return Optional.absent();
                }
                vmRef = lp.getVirtualMachine();
            } else if (key.objectType == ObjectType.VNIC) {
                Vnic vnic = ConfigStoreUtils.retrieveCanonicalObjectByGuid(key.cid, configStore, interfaceGuid,
                        "com.pelvanix.model.core.Vnic.config", Vnic.class, ts).orNull();
                if (null == vnic || null == vnic.getVirtualMachine()) {
                    logger.warn("vnic is null or vm of vnic is null, vifGuid:{}, customerId:{}",
                            interfaceGuid, key.cid);
                    return Optional.absent();
                }
                vmRef = vnic.getVirtualMachine();
            } else {
                logger.warn("invalid object type , interface Guid:{}, customerId:{}",
                        interfaceGuid, key.cid);
                return Optional.absent();
            }

            VirtualMachineData vmData =
                    ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore, vmRef.getModelKey(),
                            VirtualMachineData.class, ts).get().orNull();
            if (null == vmData || null == vmData.getHost()) {
                logger.warn("vmData is null or vm host is null , vmMk:{}, interfaceGuid:{}, customerId:{}",
                        vmRef.getModelKey(), interfaceGuid, key.cid);
                return Optional.absent();
            }
            hostGuid = vmData.getHost().getObjectGuid();

            // vmGuid comes from the VM reference, while hostGuid comes from the loaded VM data.
            return Optional.of(new InterfaceDetails(interfaceGuid, vmRef.getObjectGuid(), hostGuid, nodeGuid,
                    serviceGuids));

        } catch (Exception e) {
            logger.error("Error in fetching InterfaceDetails, interfaceGuid:{}, interfaceType:{}, customerId:{}",
                    key.entityId, key.objectType, key.cid, e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException, so the failure reaches the caller instead of being cached as
            // absent.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Looks up the interface-to-NIC id association for entityId, takes its first associated
     * reference, and returns the smallest of the guids stored for that reference's object id. For
     * example, guids "g2" and "g1" give "g1". Any exception is logged without its stack trace and
     * gives absent.
     */
    final Optional<String> getInterfaceGuid(Key key, long ts) {
        try {
            // get idassociation of InterfaceToNICAssociation
            IdAssociationEntity idAssociationEntity = ConfigStoreUtils.retrieveCanonicalObjectByGuid(key.cid,
                    configStore, GuidUtils.getIdAssociationGuid(
                            "interfaceToNicIdAssociationEntity", key.entityId),
                    InterfaceToNicIdAssociationEntity.ENTITY_TYPE, InterfaceToNicIdAssociationEntity.class, ts)
                    .orNull();
            if (null == idAssociationEntity) {
                logger.warn("Cannot find idAssociationEntity for interface :{}", key.entityId);
                return Optional.absent();
            }

            Set<Reference> associatedNni = idAssociationEntity.getAssociatedEntities();
            if (NullOrEmpty.isTrue(associatedNni)) {
                logger.warn("No netopa Entity associated with interface :{}", key.entityId);
                return Optional.absent();
            }

            // Only one associated entity is used. If there are several, which one is picked
            // depends on the set's iteration order.
            Iterable<String> guids = configStore.getObjectGUIDForId(key.cid,
                    associatedNni.iterator().next().getModelKey().getObjectId()).get();
            if (NullOrEmpty.isFalse(guids)) {
                List<String> sortedGuids = Lists.newArrayList(guids);
                Collections.sort(sortedGuids);
                return Optional.of(sortedGuids.get(0));
            }
        } catch (Exception e) {
            logger.error("Failure in fetching guid for interfaceId:{}", key.entityId);
        }
        return Optional.absent();
    }

    /**
     * The cache key for the three Key-based caches. All five fields take part in equals and
     * hashCode, so two lookups share an entry only when cid, type, entity id, host IP and version
     * all match. hostIp may be null.
     */
    private static final class Key {
        private final int cid;
        private final ObjectType objectType;
        private final String entityId;
        private final String hostIp;
        private final int version;

        private Key(int cid, ObjectType objectType, String entityId, String hostIp, int version) {
            this.cid = cid;
            this.objectType = objectType;
            this.entityId = entityId;
            this.hostIp = hostIp;
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Key key = (Key) o;
            return cid == key.cid && version == key.version && objectType == key.objectType && Objects.equals(entityId
                    , key.entityId) && Objects.equals(hostIp, key.hostIp);
        }

        @Override
        public int hashCode() {

            return Objects.hash(cid, objectType, entityId, hostIp, version);
        }

        @Override
        public String toString() {
            return "Key{" +
                    "cid=" + cid +
                    ", objectType=" + objectType +
                    ", entityId='" + entityId + '\'' +
                    ", hostIp='" + hostIp + '\'' +
                    ", version=" + version +
                    '}';
        }
    }

    /**
     * The value stored in vmknicCache. Equality covers all three fields.
     */
    public static final class VmknicDetails {
        public final String vmknicGuid;
        public final String serverGuid;
        public final ObjectType serverObjectType;

        public VmknicDetails(String vmknicGuid, String serverGuid, ObjectType serverObjectType) {
            this.vmknicGuid = vmknicGuid;
            this.serverGuid = serverGuid;
            this.serverObjectType = serverObjectType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            VmknicDetails that = (VmknicDetails) o;
            return vmknicGuid.equals(that.vmknicGuid) && serverGuid.equals(that.serverGuid) && serverObjectType ==
                    that.serverObjectType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(vmknicGuid, serverGuid, serverObjectType);
        }

        @Override
        public String toString() {
            return "VmknicDetails{" +
                    "vmknicGuid='" + vmknicGuid + '\'' +
                    ", serverGuid='" + serverGuid + '\'' +
                    ", serverObjectType=" + serverObjectType +
                    '}';
        }
    }

    /**
     * The value stored in interfaceDetailsCache. Which fields are set depends on the interface
     * type the details were built for.
     */
    public static class InterfaceDetails {
        public final String interfaceGuid;
        public final String vmGuid;
        public final String hostGuid;
        public final String nodeGuid;
        public final Set<String> serviceGuids;


        InterfaceDetails(String interfaceGuid, String vmGuid, String hostGuid,
                String nodeGuid, Set<String> serviceGuids) {
            this.interfaceGuid = interfaceGuid;
            this.vmGuid = vmGuid;
            this.hostGuid = hostGuid;
            this.nodeGuid = nodeGuid;
            this.serviceGuids = serviceGuids;
        }

        /**
         * interfaceGuid is always required. A CIF also needs vmGuid, hostGuid, nodeGuid and a
         * non-empty serviceGuids. A VNIC also needs vmGuid and hostGuid. Any other type needs only
         * interfaceGuid. For example, VNIC details with null nodeGuid and serviceGuids pass for
         * VNIC but fail if checked as CIF.
         */
        public boolean isInterfaceDetailsVaild(ObjectType type) {
            if (NullOrEmpty.isTrue(interfaceGuid))
                return false;
            if (type == ObjectType.CIF && (NullOrEmpty.isTrue(vmGuid) || NullOrEmpty.isTrue(hostGuid)
                    || NullOrEmpty.isTrue(nodeGuid) || NullOrEmpty.isTrue(serviceGuids)))
                return false;
            if (type == ObjectType.VNIC && (NullOrEmpty.isTrue(vmGuid) || NullOrEmpty.isTrue(hostGuid)))
                return false;

            return true;
        }

        @Override
        public String toString() {
            return "InterfaceDetails{" +
                    "interfaceGuid='" + interfaceGuid + '\'' +
                    ", vmGuid='" + vmGuid + '\'' +
                    ", hostGuid='" + hostGuid + '\'' +
                    ", nodeGuid='" + nodeGuid + '\'' +
                    ", serviceGuids=" + serviceGuids +
                    '}';
        }
    }
}
