/*
 * Turns identifiers from flow processing into ReferenceDO values, each a model key plus a display
 * name when one is stored. The identifiers are a customer id with a packed IP address, a customer
 * id with a data-provider id string, or a model key, and they resolve to managers, data sources,
 * NetFlow reporters, proxy nodes and SD-WAN objects. One shared instance holds a Guava cache per
 * kind of lookup; each public getter only builds a key and reads its cache, and on a miss a loader
 * queries the ConfigStore through the private helpers further down. Results are wrapped in
 * Optional so that a lookup that finds nothing is cached as absent exactly like a hit, until the
 * entry expires.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NetFlowReporter;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.NSXManagerDO;
import com.pelvanix.model.denormalized.NSXPolicyManagerDO;
import com.pelvanix.model.denormalized.NSXTManagerDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VCManagerDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudManager;
import com.pelvanix.model.velocloud.VeloCloudEdgeObservationDomainIdAssociationEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vrni.datasource.VeloCloudDataSource;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from getInstance, because the constructor is private, so every caller in the
 * process shares one set of caches.
 */
public class ReporterCache {

    private static final Logger logger = LoggerFactory.getLogger(ReporterCache.class.getName());

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. getInstance passes this to the constructor, where it becomes
     * the expireAfterWrite of every cache. A newly created or changed entity can therefore stay
     * reported as absent or stale for up to 30 minutes after its entry was loaded.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000;
    /**
     * Bound applied to each cache separately; when a cache grows past it, Guava evicts entries
     * from that cache only.
     */
    private static final long MAX_SIZE = 60_000L;

    /**
     * Set once by getInstance and cleared by destroy; holds the process-wide instance that all
     * getters run against.
     */
    private static ReporterCache instance;

    private final ConfigStore configStore;
    /**
     * Used only to find the customer's default Layer 3 domain, which is part of a NetFlow
     * reporter's guid.
     */
    private final Layer3DomainHelper l3DomainHelper;
    /**
     * Translates a collector's id string into the GUID under which its proxy node is stored.
     */
    private final NodeIdService nodeIdService;

    /**
     * The four caches keyed by Key map a customer and a packed manager IP to that manager's
     * reference, each through its own get...ForManagerIp loader.
     */
    private final LoadingCache<Key, Optional<ReferenceDO>> vcMap;
    private final LoadingCache<Key, Optional<ReferenceDO>> nsxMap;
    private final LoadingCache<Key, Optional<ReferenceDO>> nsxtMap;
    private final LoadingCache<Key, Optional<ReferenceDO>> nsxPolicyManagerMap;
    /**
     * Caches keyed by DPKey resolve a data-provider id string. Most loaders use that string
     * directly as the guid of the object type they look up.
     */
    private final LoadingCache<DPKey, Optional<ReferenceDO>> netFlowDataSourceMap;
    /**
     * Built without a loader. getNetFlowReporter supplies the loading function on each call
     * through Cache.get(key, Callable).
     */
    private final Cache<Key, Optional<ReferenceDO>> netFlowReporterMap;
    /**
     * Also built without a loader; holds a reporter's physical flow type by the reporter's model
     * key and is filled through getNetFlowReporterType.
     */
    private final Cache<ModelKey, Optional<NetFlowReporter.PhysicalFlowType>> netflowReporterMkToTypeMap;
    private final LoadingCache<DPKey, Optional<ReferenceDO>> collectorMap;
    /**
     * Shared by the VC, NSX, NSX-T and policy manager data-source getters. The object type inside
     * the model key decides which data source the loader searches for.
     */
    private final LoadingCache<ModelKey, Optional<ReferenceDO>> vcAndNsxDataSourceMap;
    private final LoadingCache<DPKey, Optional<ReferenceDO>> awsManagerMap;
    private final LoadingCache<DPKey, Optional<ReferenceDO>> awsDataSourceMap;
    private final LoadingCache<DPKey, Optional<ReferenceDO>> azureSubscriptionMap;
    private final LoadingCache<DPKey, Optional<ReferenceDO>> azureDataSourceMap;
    private final LoadingCache<ModelKey, Optional<ReferenceDO>> policyManagerToNsxtDataSourceMap;
    /**
     * Maps a VC manager's model key to the NSX manager that the VC object references.
     */
    private final LoadingCache<ModelKey, Optional<ReferenceDO>> nsxMgrByVc;

    /**
     * Maps a VeloCloud data source's model key to the VeloCloud manager named after the host in
     * its URL.
     */
    private final LoadingCache<ModelKey, Optional<ReferenceDO>> sdwanMgrBySdwanDS;
    /**
     * Holds at most one VeloCloud data source per customer. Absent is cached when the customer has
     * none or has several.
     */
    private final LoadingCache<Integer, Optional<ReferenceDO>> sdwanDataSourceByCustomerId;


    /**
     * Double-checked creation under the class lock. The configStore argument matters only to the
     * call that actually creates the instance; every later call returns the existing instance
     * whatever store it passes.
     */
    public static ReporterCache getInstance(final ConfigStore configStore) {
        if (instance == null) {
            synchronized (ReporterCache.class) {
                if (instance == null) {
                    instance = new ReporterCache(configStore, CACHE_EXPIRY_IN_MILLS);
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared reference so that the next getInstance builds new caches, a new
     * NodeIdService and a new helper lookup. Code that still holds the old instance keeps using
     * its caches.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Sets up the three collaborators first, then builds every cache with the same size bound and
     * write-expiry. A loader runs only when a get misses, never during construction.
     */
    private ReporterCache(final ConfigStore configStore, final long cacheExpiryInMillis) {
        this.configStore = configStore;
        // Fetched through the helper's own getInstance with this store, not created here.
        this.l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        this.nodeIdService = new NodeIdService(configStore);

        // Loads on a miss through getVCForVCManagerIp. Absent results are stored too, so an
        // unknown IP is not searched again until expiry.
        vcMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(Key key) throws Exception {
                        return getVCForVCManagerIp(key);
                    }
        });

        nsxMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(Key key) throws Exception {
                        return getNsxForNsxManagerIp(key);
                    }
                });

        nsxtMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(Key key) throws Exception {
                        return getNsxtForNsxtManagerIp(key);
                    }
                });

        nsxPolicyManagerMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(Key key) throws Exception {
                        return getNsxForNsxPolicyManagerIp(key);
                    }
                });

        // The data-provider id is used unchanged as the guid of a FLOW_DATA_SOURCE object.
        netFlowDataSourceMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        return getReferenceForGuidAndOT(key.cid, key.dpId, ObjectType.FLOW_DATA_SOURCE);
                    }
                });

        // Has no CacheLoader, so it can only be read through the Callable overload of get.
        netFlowReporterMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build();

        netflowReporterMkToTypeMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build();

        collectorMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        final int cid = key.cid;
                        // The key's string is an id that NodeIdService turns into a GUID. A null
                        // or empty GUID short-circuits to absent, and that absence is cached like
                        // any other result.
                        final String guid = nodeIdService.getGUIDFromIID(cid, key.dpId);
                        if (NullOrEmpty.isTrue(guid)) {
                            return Optional.absent();
                        }
                        return getReferenceForGuidAndOT(cid, guid, ObjectType.PROXY_NODE);
                    }
                });

        // Keyed by the manager's own model key; getVCOrNSXDataSource derives both the data-source
        // type and the guid prefix from that key.
        vcAndNsxDataSourceMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ModelKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(ModelKey nsxMK) throws Exception {
                        return getVCOrNSXDataSource(nsxMK);
                    }
                });

        awsManagerMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        return getReferenceForGuidAndOT(key.cid, key.dpId, ObjectType.AWS_MANAGER);
                    }
                });

        awsDataSourceMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        return getReferenceForGuidAndOT(key.cid, key.dpId, ObjectType.AWS_DATA_SOURCE);
                    }
                });

        azureSubscriptionMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        // Removes the enum constant name plus the underscore, which is 5 + 1 = 6
                        // characters, so "AZURE_abc" becomes "abc". A dpId shorter than 6
                        // characters makes substring throw, and the cache's get then fails with
                        // that exception wrapped.
                        final String subscriptionGuid = key.dpId.substring(SupportedDataSourceEnum.AZURE.name().length() + "_".length());
                        return getReferenceForGuidAndOT(key.cid, subscriptionGuid, ObjectType.AZURE_SUBSCRIPTION);
                    }
                });

        azureDataSourceMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<DPKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(DPKey key) throws Exception {
                        return getReferenceForGuidAndOT(key.cid, key.dpId, ObjectType.AZURE_DATA_SOURCE);
                    }
                });

        nsxMgrByVc = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ModelKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(ModelKey vcMk) throws Exception {
                        // Reads the canonical VCManager as of now. A missing VC, or a VC with no
                        // NSX manager reference, gives absent.
                        final long ts = Clock.instance().getCurrentTimeMillis();
                        final VCManager vc = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, vcMk, VCManager.class, ts).get();
                        if (vc != null && vc.getNsxManager() != null) {
                            final ReferenceDO.Builder nsxRef = ReferenceDO.newBuilder()
                                    .setModelKey(vc.getNsxManager().getModelKey().getKey());
                            // The NSX name is fetched separately; the reference keeps only its
                            // model key when the name comes back null or empty.
                            final String nsxName = ConfigStoreUtils.retrieveNameAsync(configStore,
                                    vc.getNsxManager().getModelKey(), ts).get();
                            if (NullOrEmpty.isFalse(nsxName)) {
                                nsxRef.setName(nsxName);
                            }
                            return Optional.of(nsxRef.build());
                        }
                        return Optional.absent();
                    }
                });

        policyManagerToNsxtDataSourceMap = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ModelKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(ModelKey policyMgrMk) throws Exception {
                        return getNsxtDsForPolicyMgr(policyMgrMk);
                    }
                });

        sdwanMgrBySdwanDS = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ModelKey, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(ModelKey sdwanDSMk) throws Exception {
                        // Only a data source with a non-empty URL leads to a manager; otherwise
                        // the result is absent.
                        final long ts = Clock.instance().getCurrentTimeMillis();
                        final VeloCloudDataSource sdwanDS = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, sdwanDSMk,
                                VeloCloudDataSource.class, ts).get();
                        if (sdwanDS != null && !NullOrEmpty.isTrue(sdwanDS.getUrl())) {
                            // The hostname taken from the URL serves as both name arguments of the
                            // manager guid and also as the reference's name.
                            final String name = CommonUtils.extractHostname(sdwanDS.getUrl());
                            // The left element of the returned pair is used as the manager's
                            // object id. No check is made that a VeloCloud manager object with
                            // that id holds data; the reference is built from whatever id comes
                            // back.
                            final long oid = configStore.getOrCreateObjectIdWithStatus(sdwanDSMk.getCustomerId(),
                                    GuidUtils.getVeloCloudEntityGuid(name, name, ObjectType.VELOCLOUD_MANAGER)).get().getLeft();
                            // 1201: VeloCloud manager object type
                            final ModelKey sdwanMgrMk = ModelKey.create(sdwanDSMk.getCustomerId(), ObjectType.VELOCLOUD_MANAGER_VALUE, oid);
                            return Optional.of(ReferenceDO.newBuilder().setModelKey(sdwanMgrMk.getKey()).setName(name).build());
                        }
                        return Optional.absent();
                    }
                });

        sdwanDataSourceByCustomerId = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Integer, Optional<ReferenceDO>>() {
                    @Override
                    public Optional<ReferenceDO> load(Integer cid) throws Exception {
                        final long ts = Clock.instance().getCurrentTimeMillis();

                        // Lists every VeloCloud data-source id the customer has as of now, for the
                        // canonical property.
                        final Iterable<ModelKey.WithTime> vcMgrMks = ConfigStoreUtils.retrieveAllIdsAt(configStore,
                                BaseCoreEntity.PropertyName._canonical.name(), ObjectType.VELOCLOUD_DATA_SOURCE_VALUE, ts, cid).get();
                        if (NullOrEmpty.isTrue(vcMgrMks)) {
                            return Optional.absent();
                        }
                        // With several data sources no single choice is made. The error is logged
                        // and absent is cached, so the log line appears again only after that
                        // entry expires and is reloaded.
                        if (Iterables.size(vcMgrMks) > 1) {
                            logger.error("UNSUPPORTED: More than one VCO found for customer: {}", cid);
                            return Optional.absent();
                        }
                        final ModelKey.WithTime mkWithTime = vcMgrMks.iterator().next();
                        final ReferenceDO.Builder b = ReferenceDO.newBuilder()
                                .setModelKey(mkWithTime.getModelKey().getKey());
                        // The name is read at the timestamp carried by the listed id, not at the
                        // current time.
                        final String name = ConfigStoreUtils.retrieveNameAsync(configStore, mkWithTime.getModelKey(), mkWithTime.getTimestamp()).get();
                        if (NullOrEmpty.isFalse(name)) {
                            b.setName(name);
                        }
                        return Optional.of(b.build());
                    }
                });
    }

    /**
     * A new Key is built on each call. Key compares by value, so two calls with the same customer
     * and IP share one cache entry.
     */
    public final Optional<ReferenceDO> getVC(int cid, int vcMgrIp) throws Exception {
        return vcMap.get(new Key(cid, vcMgrIp));
    }

    public final Optional<ReferenceDO> getNSX(int cid, int nsxMgrIp) throws Exception {
        return nsxMap.get(new Key(cid, nsxMgrIp));
    }

    public final Optional<ReferenceDO> getNSXT(int cid, int nsxMgrIp) throws Exception {
        return nsxtMap.get(new Key(cid, nsxMgrIp));
    }

    public final Optional<ReferenceDO> getNSXPolicyManager(int cid, int nsxPolicyManagerIp) throws Exception {
        return nsxPolicyManagerMap.get(new Key(cid, nsxPolicyManagerIp));
    }

    public final Optional<ReferenceDO> getNetFlowDataSource(int cid, String dpId) throws Exception {
        return netFlowDataSourceMap.get(new DPKey(cid, dpId));
    }

    /**
     * On a miss Guava runs the supplied function once per key, and concurrent callers asking for
     * the same key wait for that single load.
     */
    public final Optional<ReferenceDO> getNetFlowReporter(int cid, int reporterIp) throws Exception {
        return netFlowReporterMap.get(new Key(cid, reporterIp), () -> getNetFlowReporterForIP(cid, reporterIp));
    }

    /**
     * Same per-call loading as getNetFlowReporter, keyed by the reporter's model key.
     */
    public final Optional<NetFlowReporter.PhysicalFlowType> getNetFlowReporterType(ModelKey mk) throws Exception {
        return netflowReporterMkToTypeMap.get(mk, () -> getReporterTypeForMk(mk));
    }

    /**
     * collectorId is the id that NodeIdService converts to a GUID, not the GUID itself.
     */
    public Optional<ReferenceDO> getProxyNode(final int cid, final String collectorId) throws Exception {
        return collectorMap.get(new DPKey(cid, collectorId));
    }

    /**
     * This getter and the three below all read the same cache. Passing a model key whose object
     * type is not one of the four manager types makes the loader throw, and the cache rethrows
     * that failure wrapped.
     */
    public final Optional<ReferenceDO> getVCDataSource(ModelKey vcMK) throws Exception {
        return vcAndNsxDataSourceMap.get(vcMK);
    }

    public final Optional<ReferenceDO> getNSXDataSource(ModelKey nsxMK) throws Exception {
        return vcAndNsxDataSourceMap.get(nsxMK);
    }

    public final Optional<ReferenceDO> getNSXTDataSource(ModelKey nsxtMK) throws Exception {
        return vcAndNsxDataSourceMap.get(nsxtMK);
    }

    public final Optional<ReferenceDO> getNSXPolicyManagerDataSource(ModelKey nsxPolicyManagerMK)
            throws Exception {
        return vcAndNsxDataSourceMap.get(nsxPolicyManagerMK);
    }

    public final Optional<ReferenceDO> getAwsManager(int cid, String dpId) throws Exception {
        return awsManagerMap.get(new DPKey(cid, dpId));
    }

    public final Optional<ReferenceDO> getAwsDataSource(int cid, String dpId) throws Exception {
        return awsDataSourceMap.get(new DPKey(cid, dpId));
    }

    /**
     * Expects dpId to start with the AZURE prefix and an underscore; the loader strips those 6
     * characters before the lookup.
     */
    public final Optional<ReferenceDO> getAzureSubscription(int cid, String dpId) throws Exception {
        return azureSubscriptionMap.get(new DPKey(cid, dpId));
    }

    public final Optional<ReferenceDO> getAzureDataSource(int cid, String dpId) throws Exception {
        return azureDataSourceMap.get(new DPKey(cid, dpId));
    }

    /**
     * Returns the NSX manager that the VC's canonical object references, not a data source.
     */
    public final Optional<ReferenceDO> getNsxRefForVc(ModelKey vcMk) throws Exception {
        return nsxMgrByVc.get(vcMk);
    }

    public final Optional<ReferenceDO> getNsxtDataSourceForPolicyMgr(ModelKey policyMgrMk) throws Exception {
        return policyManagerToNsxtDataSourceMap.get(policyMgrMk);
    }

    public final Optional<ReferenceDO> getSDWanManagerForSDWanDataSource(ModelKey sdwanDS) throws Exception {
        return sdwanMgrBySdwanDS.get(sdwanDS);
    }

    /**
     * Unlike the other getters this unwraps the Optional, so callers get null when the customer
     * has no VeloCloud data source or has more than one.
     */
    public final ReferenceDO getSDWanDataSource(int cid) throws Exception {
        return sdwanDataSourceByCustomerId.get(cid).orNull();
    }

    /**
     * Resolves a guid to an object id in the customer's store. A null id means no such object and
     * gives absent. Otherwise the model key is built from the id and the given object type, and
     * the name is looked up as of now.
     */
    private Optional<ReferenceDO> getReferenceForGuidAndOT(final int cid, final String guid,
                                                           ObjectType ot) throws Exception {
        Long oid = configStore.getObjectId(cid, guid).get();
        if (oid == null) {
            return Optional.absent();
        }
        final long ts = Clock.instance().getCurrentTimeMillis();
        // The object type comes from the caller, not from the stored object, so a guid must be
        // paired with the type it was created under.
        final ModelKey mk = ModelKey.create(cid, ot.getNumber(), oid);
        final ReferenceDO.Builder dsRef = ReferenceDO.newBuilder().setModelKey(mk.getKey());
        final String dsName = ConfigStoreUtils.retrieveNameAsync(configStore, mk, ts).get();
        // An empty name is left unset instead of being set to an empty string.
        if (NullOrEmpty.isFalse(dsName)) {
            dsRef.setName(dsName);
        }
        return Optional.of(dsRef.build());
    }

    /**
     * Maps the manager's object type to a data-source enum and object type, then looks up the
     * guids stored for the manager's id. Each guid is tried in turn, prefixed with the enum name,
     * and the first one that resolves is returned.
     */
    private Optional<ReferenceDO> getVCOrNSXDataSource(ModelKey mgrMK) throws Exception {
        final Pair<com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum, ObjectType> dsInfo = getDataSourceTypeInfoForManager(ObjectType.valueOf(mgrMK.getObjectType()));
        final com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum dsType = dsInfo.getLeft();
        final ObjectType dsOT = dsInfo.getRight();

        final int cid = mgrMK.getCustomerId();
        final Iterable<String> guids = configStore.getObjectGUIDForId(cid, mgrMK.getObjectId()).get();
        // A manager id with no guid gives absent without consulting the type mapping beyond the
        // call above.
        if (NullOrEmpty.isTrue(guids)) {
            return Optional.absent();
        }
        for (String mgrGuid : guids) {
            // For a VC manager with guid "g1" this looks up guid "VCENTER_g1" as a
            // VCENTER_DATA_SOURCE object.
            final Optional<ReferenceDO> op = getReferenceForGuidAndOT(cid, dsType.name() + "_" + mgrGuid, dsOT);
            if (op.isPresent()) {
                return op;
            }
        }
        return Optional.absent();
    }

    /**
     * Unlike getVCOrNSXDataSource, only the first guid stored for the policy manager's id is used.
     * PolicyManagerGuidCreator turns it into the NSX-T data-source guid.
     */
    private Optional<ReferenceDO> getNsxtDsForPolicyMgr(ModelKey mgrMK) throws Exception {
        final int cid = mgrMK.getCustomerId();
        final Iterable<String> guids = configStore.getObjectGUIDForId(cid, mgrMK.getObjectId()).get();
        if (NullOrEmpty.isTrue(guids)) {
            return Optional.absent();
        }
        final String policyMgrGuid = guids.iterator().next();
        final String nsxtDsGuid = PolicyManagerGuidCreator.getNsxtDPIdFromPolicyManagerGuid(policyMgrGuid);
        final Optional<ReferenceDO> op = getReferenceForGuidAndOT(cid, nsxtDsGuid, ObjectType.NSXT_DATA_SOURCE);
        if (op.isPresent()) {
            return op;
        }
        return Optional.absent();
    }

    /**
     * Two-step lookup. First it tries the dotted IP string as the manager's guid; if that fails or
     * the stored IP differs, it scans every VC manager the customer has for one whose IP equals
     * the key's.
     */
    private Optional<ReferenceDO> getVCForVCManagerIp(Key key) throws Exception {
        //Check if guid for VC Manager is available directly
        VCManagerDO mgrDO = getManagerByIpAsGuid(key.cid, key.reporterIp, ObjectType.VC_MANAGER, VCManagerDO.newBuilder());
        // The guid hit is used only when the manager's stored IP converts back to the same packed
        // int as the key.
        if (mgrDO != null && mgrDO.hasIpAddress() &&
                IpAddressUtils.ipToInt(mgrDO.getIpAddress().getIpAddress()) == key.reporterIp) {
            return Optional.of(
                    ReferenceDO.newBuilder()
                            .setModelKey(mgrDO.getModelKey())
                            .setName(mgrDO.getName()).build());
        }

        //Search through all VC's
        Iterable<DenormEntity> allVCs = ConfigStoreUtils.retrieveAllLatestAsync(configStore,
                BaseCoreEntity.PropertyName._denorm.name(), 8,
                DenormEntity.class, key.cid).get();

        // This is the fallback scan over the denormalized entities fetched just above for this
        // customer. An empty result ends the search with absent.
        if (NullOrEmpty.isTrue(allVCs)) {
            return Optional.absent();
        }
        for (DenormEntity entity : allVCs) {
            if (entity == null) {
                continue;
            }
            // Each denormalized entity's message is merged into a fresh VCManagerDO builder so
            // that its IP address, model key and name can be read.
            VCManagerDO vc = VCManagerDO.newBuilder()
                    .mergeFrom(entity.getMessage()).build();
            // Entities without an IP address, or with an empty one, are skipped before conversion.
            // The first entity whose IP matches wins, in the order the store returned them.
            if (vc != null && vc.hasIpAddress() && NullOrEmpty.isFalse(vc.getIpAddress().getIpAddress()) &&
                    key.reporterIp == IpAddressUtils.ipToInt(vc.getIpAddress().getIpAddress())) {
                return Optional.of(
                        ReferenceDO.newBuilder()
                                .setModelKey(vc.getModelKey())
                                .setName(vc.getName()).build());
            }
        }
        return Optional.absent();
    }

    /**
     * Same guid-then-scan search as the VC lookup, for NSX managers read as NSXManagerDO.
     */
    private Optional<ReferenceDO> getNsxForNsxManagerIp(Key key) throws Exception {
        //Check if guid for NSX Manager is available directly
        NSXManagerDO mgrDO = getManagerByIpAsGuid(key.cid, key.reporterIp, ObjectType.NSX_MANAGER, NSXManagerDO.newBuilder());
        if (mgrDO != null && mgrDO.hasIpAddress() &&
                IpAddressUtils.ipToInt(mgrDO.getIpAddress().getIpAddress()) == key.reporterIp) {
            return Optional.of(
                    ReferenceDO.newBuilder()
                            .setModelKey(mgrDO.getModelKey())
                            .setName(mgrDO.getName()).build());
        }

        //Search through all NSX managers
        Iterable<DenormEntity> allNSXs = ConfigStoreUtils.retrieveAllLatestAsync(configStore,
                BaseCoreEntity.PropertyName._denorm.name(), 7,
                DenormEntity.class, key.cid).get();

        if (NullOrEmpty.isTrue(allNSXs)) {
            return Optional.absent();
        }
        for (DenormEntity entity : allNSXs) {
            if (entity == null) {
                continue;
            }
            NSXManagerDO nsx = NSXManagerDO.newBuilder()
                    .mergeFrom(entity.getMessage()).build();
            // The first NSX manager in scan order whose non-empty IP converts to the key's packed
            // IP is returned; later matches are ignored.
            if (nsx != null && nsx.hasIpAddress() && NullOrEmpty.isFalse(nsx.getIpAddress().getIpAddress()) &&
                    key.reporterIp == IpAddressUtils.ipToInt(nsx.getIpAddress().getIpAddress())) {
                return Optional.of(
                        ReferenceDO.newBuilder()
                                .setModelKey(nsx.getModelKey())
                                .setName(nsx.getName()).build());
            }
        }
        return Optional.absent();
    }

    /**
     * Same guid-then-scan search as the VC lookup, for NSX-T managers read as NSXTManagerDO.
     */
    private Optional<ReferenceDO> getNsxtForNsxtManagerIp(Key key) throws Exception {
        //Check if guid for NSX-T Manager is available directly
        NSXTManagerDO mgrDO = getManagerByIpAsGuid(key.cid, key.reporterIp, ObjectType.NSXT_MANAGER, NSXTManagerDO.newBuilder());
        if (mgrDO != null && mgrDO.hasIpAddress() &&
                IpAddressUtils.ipToInt(mgrDO.getIpAddress().getIpAddress()) == key.reporterIp) {
            return Optional.of(
                    ReferenceDO.newBuilder()
                            .setModelKey(mgrDO.getModelKey())
                            .setName(mgrDO.getName()).build());
        }

        //Search through all NSX-T managers
        Iterable<DenormEntity> allNSXTs = ConfigStoreUtils.retrieveAllLatestAsync(configStore,
                BaseCoreEntity.PropertyName._denorm.name(), 800,
                DenormEntity.class, key.cid).get();

        if (NullOrEmpty.isTrue(allNSXTs)) {
            return Optional.absent();
        }
        for (DenormEntity entity : allNSXTs) {
            if (entity == null) {
                continue;
            }
            NSXTManagerDO nsxt = NSXTManagerDO.newBuilder().mergeFrom(entity.getMessage()).build();
            // Skips managers with no IP or an empty IP string, then compares packed IPs.
            if (nsxt != null && nsxt.hasIpAddress() && NullOrEmpty.isFalse(nsxt.getIpAddress().getIpAddress())
                    && key.reporterIp == IpAddressUtils.ipToInt(nsxt.getIpAddress().getIpAddress())) {
                return Optional.of(
                        ReferenceDO.newBuilder()
                                .setModelKey(nsxt.getModelKey())
                                .setName(nsxt.getName()).build());
            }
        }
        return Optional.absent();
    }

    /**
     * Same guid-then-scan search as the VC lookup, for NSX policy managers read as
     * NSXPolicyManagerDO.
     */
    private Optional<ReferenceDO> getNsxForNsxPolicyManagerIp(Key key) throws Exception {
        final NSXPolicyManagerDO mgrDO = getManagerByIpAsGuid(key.cid, key.reporterIp, ObjectType.NSX_POLICY_MANAGER, NSXPolicyManagerDO.newBuilder());
        if (mgrDO != null && mgrDO.hasIpAddress()
                && IpAddressUtils.ipToInt(mgrDO.getIpAddress().getIpAddress()) == key.reporterIp) {
            return Optional.of(ReferenceDO.newBuilder()
                    .setModelKey(mgrDO.getModelKey())
                    .setName(mgrDO.getName()).build());
        }

        final Iterable<DenormEntity> allNSXPolicyManagers = ConfigStoreUtils.retrieveAllLatestAsync(configStore,
                BaseCoreEntity.PropertyName._denorm.name(), 929,
                DenormEntity.class, key.cid).get();

        if (NullOrEmpty.isTrue(allNSXPolicyManagers)) {
            return Optional.absent();
        }
        for (DenormEntity entity : allNSXPolicyManagers) {
            if (entity == null) {
                continue;
            }
            final NSXPolicyManagerDO nsxPolicyManager = NSXPolicyManagerDO.newBuilder().mergeFrom(entity.getMessage()).build();
            // The first policy manager whose non-empty IP matches the key is returned, with its
            // model key and name.
            if (nsxPolicyManager != null && nsxPolicyManager.hasIpAddress()
                    && NullOrEmpty.isFalse(nsxPolicyManager.getIpAddress().getIpAddress())
                    && key.reporterIp == IpAddressUtils.ipToInt(nsxPolicyManager.getIpAddress().getIpAddress())) {
                return Optional.of(ReferenceDO.newBuilder()
                        .setModelKey(nsxPolicyManager.getModelKey())
                        .setName(nsxPolicyManager.getName()).build());
            }
        }
        return Optional.absent();
    }

    /**
     * Uses the manager's IP, converted back to its string form, as a guid. If the store knows that
     * guid, it reads the denormalized object as of now under the given manager type, and otherwise
     * returns null. The result is cast to X without a check, so the builder passed in must build
     * the type the caller assigns it to.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private <X extends Message> X  getManagerByIpAsGuid(int cid, int mgrIp, ObjectType mgrOT, Message.Builder builder) throws Exception {
        Long oid = configStore.getObjectId(cid, IpAddressUtils.intToIp(mgrIp)).get();
        if (oid != null) {
            ModelKey mgrMk = ModelKey.create(cid, mgrOT.getNumber(), oid);

            // The builder decides the concrete message type read from the store.
            return (X) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, mgrMk,
                    builder, Clock.instance().getCurrentTimeMillis()).get();
        }
        return null;
    }

    /**
     * Derives the reporter's guid instead of scanning. The IP becomes a /32 endpoint address and
     * is combined with the object id of the customer's default Layer 3 domain, so a reporter
     * stored under any other domain is not found. If the store has no object id for that guid, the
     * result is absent.
     */
    private Optional<ReferenceDO> getNetFlowReporterForIP(final int cid, final int reporterIp) throws Exception {
        final IpAddress ip = IpAddress.create(IpAddressUtils.intToIp(reporterIp), 32, IPAddressType.ENDPOINT);
        final String netFlowReporterGuid = GuidUtils.getNetFlowReporterGuid(ip, l3DomainHelper.getDefaultDomain(cid).getObjectId());
        final Long oid = configStore.getObjectId(cid, netFlowReporterGuid).get();
        if (oid == null) {
            return Optional.absent();
        }
        // The reference's name is the reporter's IP string; no stored name is read.
        final ReferenceDO ref = ReferenceDO.newBuilder()
                .setName(ip.getIpAddress())
                .setModelKey(new ModelKey(cid, ObjectType.NET_FLOW_REPORTER_VALUE, oid).getKey())
                .build();
        return Optional.of(ref);
    }

    /**
     * Reads the reporter's canonical object as of now. An absent object, or one with no flow type
     * set, gives absent, and that result is cached.
     */
    private Optional<NetFlowReporter.PhysicalFlowType> getReporterTypeForMk(ModelKey mk) throws Exception {
        final Optional<NetFlowReporter> netflowReporter =
                ConfigStoreUtils.retrieveCanonicalObject(configStore, mk, NetFlowReporter.class,
                        Clock.instance().getCurrentTimeMillis());
        if (!netflowReporter.isPresent()) {
            return Optional.absent();
        }
        final NetFlowReporter.PhysicalFlowType reporterFlowType = netflowReporter.get().getFlowType();
        if (reporterFlowType == null) {
            return Optional.absent();
        }
        return Optional.of(reporterFlowType);
    }

    /**
     * Static and package-visible so tests can check the mapping directly. It pairs each supported
     * manager type with the data-source enum whose name prefixes the manager guid, and with the
     * data-source object type. Any other manager type throws a RuntimeException.
     */
    @VisibleForTesting
    static Pair<com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum, ObjectType> getDataSourceTypeInfoForManager(ObjectType mgrOT) {
        switch (mgrOT) {
            case VC_MANAGER:
                return Pair.of(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.VCENTER, ObjectType.VCENTER_DATA_SOURCE);
            case NSX_MANAGER:
                return Pair.of(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.NSX, ObjectType.NSXV_DATA_SOURCE);
            case NSXT_MANAGER:
                return Pair.of(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.NSXT, ObjectType.NSXT_DATA_SOURCE);
            case NSX_POLICY_MANAGER:
                return Pair.of(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.POLICYMANAGER, ObjectType.POLICY_MGR_DATA_SOURCE);
            default:
                throw new RuntimeException("Manager object type not supported: " + mgrOT);
        }
    }

    /**
     * Finds the SD-WAN enterprise and edge for an observation domain id under a VeloCloud manager.
     * It walks the manager's enterprise references in order and returns the first enterprise whose
     * association entity for that id names exactly one edge. A missing manager, or a manager with
     * no enterprises, gives absent.
     */
    private Optional<SDWanFlowHelperCache.SDWanData> getSdWanData(ModelKey sdwanMgrMK, int observationDomainId, long ts) throws Exception {
        final VeloCloudManager sdwanMgr = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, sdwanMgrMK, VeloCloudManager.class, ts).get();
        if (sdwanMgr == null || NullOrEmpty.isTrue(sdwanMgr.getEnterprises())) {
            return Optional.absent();
        }

        for (final Reference enterpriseRef : sdwanMgr.getEnterprises()) {
            // An enterprise with no guid for its id is skipped; otherwise only its first guid is
            // used.
            final Iterable<String> guids = configStore.getObjectGUIDForId(enterpriseRef.getModelKey().getCustomerId(),
                    enterpriseRef.getModelKey().getObjectId()).get();
            if (NullOrEmpty.isTrue(guids)) {
                continue;
            }
            final String enterpriseGuid = guids.iterator().next();
            // The association guid is built from the enterprise guid and the observation domain id
            // after it passes through ByteUtils.extractNumberOfLowerBits with 24 and is cast to
            // int. The association entity is then read by guid as of ts.
            final VeloCloudEdgeObservationDomainIdAssociationEntity idAssociationEntity =
                    ConfigStoreUtils.retrieveCanonicalObjectByGuid(enterpriseRef.getModelKey().getCustomerId(),
                            configStore, GuidUtils.getVeloCloudEdgeObservationIdAssociationGuid(enterpriseGuid,
                                    (int)ByteUtils.extractNumberOfLowerBits(observationDomainId, 24)),
                            VeloCloudEdgeObservationDomainIdAssociationEntity.ENTITY_TYPE,
                            VeloCloudEdgeObservationDomainIdAssociationEntity.class, ts).orNull();
            if (idAssociationEntity == null || NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
                continue;
            }
            // An association that lists more than one entity is logged and the enterprise is
            // skipped, so the search moves on to the next enterprise instead of choosing one edge.
            if (idAssociationEntity.getAssociatedEntities().size() > 1) {
                logger.error("More than two edges associated for edge observation domain id :: observation id={}, idAssociationEntity={}",
                        observationDomainId, idAssociationEntity.getModelKey());
                continue;
            }
            // Enterprise and edge references both take their names from the store at ts and keep
            // only the model key when a name is empty.
            final ReferenceDO.Builder sdwanEnterprise = ReferenceDO.newBuilder().setModelKey(enterpriseRef.getModelKey().getKey());
            final String enterpriseName = ConfigStoreUtils.retrieveNameAsync(configStore, enterpriseRef.getModelKey(), ts).get();
            if (NullOrEmpty.isFalse(enterpriseName)) {
                sdwanEnterprise.setName(enterpriseName);
            }
            final Reference edgeRef = idAssociationEntity.getAssociatedEntities().iterator().next();
            final ReferenceDO.Builder sdwanEdge = ReferenceDO.newBuilder().setModelKey(edgeRef.getModelKey().getKey());
            final String edgeName = ConfigStoreUtils.retrieveNameAsync(configStore, edgeRef.getModelKey(), ts).get();
            if (NullOrEmpty.isFalse(edgeName)) {
                sdwanEdge.setName(edgeName);
            }
            // Returns on the first enterprise that fully matches; any remaining enterprises are
            // not examined.
            return Optional.of(new SDWanFlowHelperCache.SDWanData(sdwanEnterprise.build(), sdwanEdge.build()));
        }
        return Optional.absent();
    }

    /**
     * Cache key made of a customer id and a packed IP address. equals and hashCode cover both
     * fields so that separately built keys find the same entry.
     */
    private static class Key {
        private final int cid;
        private final int reporterIp;

        private Key(int cid, int reporterIp) {
            this.cid = cid;
            this.reporterIp = reporterIp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return cid == key.cid &&
                    reporterIp == key.reporterIp;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: keys that are equal in both fields hash to the same value.
            return Objects.hash(cid, reporterIp);
        }
    }

    /**
     * Cache key made of a customer id and a data-provider id string. Objects.equals and
     * Objects.hash also accept a null dpId, although loaders that read the string, such as the
     * Azure subscription loader, still need it to be non-null.
     */
    private static class DPKey {
        private final int cid;
        private final String dpId;

        private DPKey(int cid, String dpId) {
            this.cid = cid;
            this.dpId = dpId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DPKey dpKey = (DPKey) o;
            // Both the customer and the exact string must match, so ids that differ only in case
            // are separate entries.
            return cid == dpKey.cid &&
                    Objects.equals(dpId, dpKey.dpId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cid, dpId);
        }
    }
}
