/*
 * Resolves SD-WAN flow identifiers, such as edge observation ids, logical ids, link UUIDs and
 * business policy ids, into config-store model keys, names and IPv4 subnet ranges, and caches each
 * answer. A single process-wide instance holds twelve Guava loading caches, each bounded and
 * expiring a fixed time after write. Loaders read the ConfigStore through ConfigStoreUtils and
 * block on the returned futures. Several loaders call the public getters, so one lookup can fill
 * other caches. The chain runs from customer id to SD-WAN data source (via ReporterCache), to
 * manager vendor id, to enterprise vendor id, to edge, and on to link or destination service; any
 * missing step yields null.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.SDWANEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEnterprise;
import com.pelvanix.model.sdwan.velocloud.VeloCloudManager;
import com.pelvanix.model.velocloud.VeloCloudEdgeObservationDomainIdAssociationEntity;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDWanFlowHelperCache {
	private static final Logger logger = LoggerFactory.getLogger(SDWanFlowHelperCache.class.getName());
	/**
	 * 1,800,000 ms is 30 minutes. Entries expire that long after they were loaded, not after their
	 * last read, so a changed config object can be served stale for up to 30 minutes.
	 */
	private static final int CACHE_EXPIRY_IN_MILLS = 1800000;
	/**
	 * The bound applies to each cache separately, so the twelve caches together can hold up to
	 * 720,000 entries.
	 */
	private static final long MAX_SIZE = 60_000;
	/**
	 * Set once by getInstance and cleared by destroy; every caller shares the caches behind it.
	 */
	private static SDWanFlowHelperCache instance;

	private final ConfigStore configStore;
	private final ReporterCache reporterCache;
	/**
	 * Values are wrapped in Optional because a Guava loader may not return null. An absent result
	 * is cached like a hit, so a missing object is not looked up again until the entry expires.
	 */
	private final LoadingCache<ModelKey, Optional<String>> sdwanEntitiesId;
	private final LoadingCache<ModelKey, Optional<ModelKey>> sdwanEnterpriseByEdge;
	/**
	 * Keyed by model key plus an aligned timestamp, so one object read at different aligned times
	 * gets separate entries.
	 */
	private final LoadingCache<ModelKeyWithTime, Set<ModelKey>> l2sByVrf;
	private final LoadingCache<ModelKeyWithTime, Set<Pair<Long, Long>>> subnetsByL2;
	private final LoadingCache<SDWanEdgeKey, Optional<SDWanData>> sdwanEdgeByObservationDomainId;
	private final LoadingCache<SDWanEdgeLogicalIdKey, Optional<ModelKey>> edgeByLogicalid;
	private final LoadingCache<SDWanGatewayKey, Optional<ModelKey>> gwByLogicalid;
	private final LoadingCache<SDWanManagerKey, Set<String>> enterpriseIdsByMgr;
	private final LoadingCache<DestinationServiceKey, Optional<ModelKey>> dstServiceMks;
	private final LoadingCache<EdgeKey,Optional<ModelKey>> edges;
	private final LoadingCache<EdgeLinkKey,Optional<ModelKey>> links;
	private final LoadingCache<SDWanBizPolicyKey, Optional<ReferenceDO>> sdwanBizPolicies;

	/**
	 * Builds all twelve caches with the same size bound and write expiry; getInstance passes
	 * CACHE_EXPIRY_IN_MILLS. No loader runs here; each runs on the first get of a key.
	 */
	private SDWanFlowHelperCache(final ConfigStore configStore, final ReporterCache reporterCache,
								 final Layer3DomainHelper l3DomainHelper,
								 int cacheExpiryInMillis)  {
		this.configStore = configStore;
		this.reporterCache = reporterCache;
		sdwanEntitiesId = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<ModelKey, Optional<String>>() {
					@Override
					public Optional<String> load(ModelKey mgrMk) throws Exception {
						// Reads the entity as of the current time and blocks on the future. If the
						// load throws, Guava does not cache the failure, and the next get retries.
						BaseDataEntity sdwanEntity = ConfigStoreUtils.retrieveCanonicalObjectAsync(
								configStore, mgrMk, BaseDataEntity.class, Clock.instance().getCurrentTimeMillis()).get();
						// An entity with a null or empty vendor id is cached as absent, the same
						// as a missing entity.
						if (sdwanEntity != null && !NullOrEmpty.isTrue(sdwanEntity.getVendorId())) {
							return Optional.of(sdwanEntity.getVendorId());
						} else {
							return Optional.absent();
						}
					}
				});
		sdwanEnterpriseByEdge = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<ModelKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(ModelKey sdwanEdgeMk) throws Exception {
						SDWANEdge edge = ConfigStoreUtils.retrieveCanonicalObjectAsync(
								configStore, sdwanEdgeMk, SDWANEdge.class, Clock.instance().getCurrentTimeMillis()).get();
						// An edge with no enterprise reference is cached as absent, so
						// getSDWanEnterprise returns null for it.
						if (edge != null && edge.getEnterprise() != null) {
							return Optional.of(edge.getEnterprise().getModelKey());
						} else {
							return Optional.absent();
						}
					}
				});
		l2sByVrf = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<ModelKeyWithTime, Set<ModelKey>>() {
					@Override
					public Set<ModelKey> load(ModelKeyWithTime vrfMkWithTime) throws Exception {
						// Uses the aligned timestamp from the key rather than the current time, so
						// every lookup in the same aligned window sees one snapshot.
						LogicalRouter vrf = ConfigStoreUtils.retrieveCanonicalObjectAsync(
								configStore, vrfMkWithTime.modelKey, LogicalRouter.class, vrfMkWithTime.ts).get();
						if (vrf != null && !NullOrEmpty.isTrue(vrf.getRouterInterfaces())) {
							Set<ModelKey> l2s = new HashSet<>();
							// Each router interface is read at the same aligned time. Interfaces
							// with no layer-2 network are skipped, and the HashSet merges
							// interfaces that share one layer-2 network.
							for (Reference riRef: vrf.getRouterInterfaces()) {
								RouterInterface ri = ConfigStoreUtils.retrieveCanonicalObjectAsync(
										configStore, riRef.getModelKey(), RouterInterface.class, vrfMkWithTime.ts).get();
								if (ri != null && ri.getLayer2Network() != null) {
									l2s.add(ri.getLayer2Network().getModelKey());
								}
							}
							// The returned set is the cached object itself, so a caller that
							// changes it changes what later callers get.
							return l2s;
						} else {
							// Immutable empty set, returned when the VRF is missing or has no
							// interfaces; callers must not add to it.
							return Collections.emptySet();
						}
					}
				});
		subnetsByL2 = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<ModelKeyWithTime, Set<Pair<Long, Long>>>() {
					@Override
					public Set<Pair<Long, Long>> load(ModelKeyWithTime l2MkWithTime) throws Exception {
						Layer2Network l2 = ConfigStoreUtils.retrieveCanonicalObjectAsync(
								configStore, l2MkWithTime.modelKey, Layer2Network.class, l2MkWithTime.ts).get();
						if (l2 != null && !NullOrEmpty.isTrue(l2.getNetworkAddresses())) {
							Set<Pair<Long, Long>> subnets = new HashSet<>();
							for (IpAddress na: l2.getNetworkAddresses()) {
								// Only non-blank IPv4 addresses contribute; IPv6 and empty entries
								// are skipped, so an L2 holding only IPv6 yields an empty set.
								if (!NullOrEmpty.isTrue(na.getIpAddress()) &&
										IpAddressUtils.isIPv4Address(na.getIpAddress())) {
									// Each address becomes a pair of longs from
									// IpAddressUtils.getRange. Equal pairs from repeated addresses
									// merge in the set.
									subnets.add(IpAddressUtils.getRange(na));
								}
							}
							return subnets;
						} else {
							return Collections.emptySet();
						}
					}
				});
		sdwanEdgeByObservationDomainId = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<SDWanEdgeKey, Optional<SDWanData>>() {
					@Override
					public Optional<SDWanData> load(SDWanEdgeKey key)
							throws Exception {
						// The key carries no timestamp, so the store is read at load time and that
						// answer is kept for the whole expiry period.
						return getSdWanData(key.sdwanMgr, key.observationDomainId, Clock.instance().getCurrentTimeMillis());
					}
				});
		edgeByLogicalid = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<SDWanEdgeLogicalIdKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(SDWanEdgeLogicalIdKey key)
							throws Exception {
						// The guid combines the enterprise-scoped edge entity id (enterprise id
						// plus the logical id as a UUID string) with the manager id. A null object
						// id means no such edge in the store.
						Long oid = configStore.getObjectId(key.cid,
								GuidUtils.getVeloCloudEntityGuid(
										VeloCloudUtils.getEnterpriseEntityId(key.enterpriseId,
										CommonUtils.uuidToString(key.edgeLogicalId)),
										key.managerId,
										ObjectType.VELOCLOUD_EDGE), true).get();
						if (oid == null) {
							return Optional.absent();
						} else {
							// The object id is turned into an edge model key under the caller's
							// customer id.
							return Optional.of(ModelKey.create(key.cid, ObjectType.VELOCLOUD_EDGE_VALUE, oid));
						}
					}
				});
		gwByLogicalid = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<SDWanGatewayKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(SDWanGatewayKey key)
							throws Exception {
						// Unlike the edge lookup, the gateway guid is built from the gateway
						// logical id and manager id alone, with no enterprise id.
						Long oid = configStore.getObjectId(key.cid,
								GuidUtils.getVeloCloudEntityGuid(
										VeloCloudUtils.getGatewayLogicalIdFromUUID(key.gwLogicalId),
										key.managerId,
										ObjectType.VELOCLOUD_GATEWAY), true).get();
						if (oid == null) {
							return Optional.absent();
						} else {
							return Optional.of(ModelKey.create(key.cid, ObjectType.VELOCLOUD_GATEWAY_VALUE, oid));
						}
					}
				});
		enterpriseIdsByMgr = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<SDWanManagerKey, Set<String>>() {
					@Override
					public Set<String> load(SDWanManagerKey key) throws Exception {
						// The manager's own guid uses the manager id both as the entity id and as
						// the manager id.
						String vcoGuid = GuidUtils.getVeloCloudEntityGuid(key.managerId, key.managerId,
								ObjectType.VELOCLOUD_MANAGER);
						// One timestamp is taken here and used for the manager and for every
						// enterprise read below.
						long ts = Clock.instance().getCurrentTimeMillis();
						VeloCloudManager vco = ConfigStoreUtils.retrieveCanonicalObjectByGuid(
								key.cid,
								configStore,
								vcoGuid,
								"com.pelvanix.model.core.VeloCloudManager.config",
								VeloCloudManager.class,
								ts).orNull();
						if (vco != null && !NullOrEmpty.isTrue(vco.getEnterprises())) {
							// A TreeSet keeps vendor ids sorted, so getEnterpriseId's first
							// element is the smallest id and stays the same across reloads.
							Set<String> enterpriseIds = new TreeSet<>();
							for (Reference ref: vco.getEnterprises()) {
								VeloCloudEnterprise enterprise = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
										ref.getModelKey(), VeloCloudEnterprise.class, ts).get();
								// Enterprises that are missing or have no vendor id are left out
								// rather than failing the load.
								if (enterprise != null && NullOrEmpty.isFalse(enterprise.getVendorId())) {
									enterpriseIds.add(enterprise.getVendorId());
								}
							}
							return enterpriseIds;
						} else {
							return Collections.emptySet();
						}
					}
				});
		dstServiceMks = CacheBuilder.newBuilder().maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<DestinationServiceKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(DestinationServiceKey k) throws Exception {
						// Each step depends on the one before: data source, then manager, then
						// manager vendor id, then enterprise id, then edge. The first missing
						// piece caches absent for this key.
						ReferenceDO sdwan = reporterCache.getSDWanDataSource(k.cid);
						if(sdwan == null) {
							return Optional.absent();
						}

						ReferenceDO sdwanMgr = reporterCache.getSDWanManagerForSDWanDataSource(ModelKey.create(sdwan.getModelKey())).orNull();
						if(sdwanMgr == null) {
							return Optional.absent();
						}

						String managerId = getSdwanId(ModelKey.create(sdwanMgr.getModelKey()));
						if(NullOrEmpty.isTrue(managerId)) {
							return Optional.absent();
						}

						// getEnterpriseId picks the smallest enterprise vendor id of the manager,
						// so a manager with several enterprises always resolves to that one.
						String enterpriseId = getEnterpriseId(k.cid, managerId);
						if(NullOrEmpty.isTrue(enterpriseId)) {
							return Optional.absent();
						}

						// The key's edgeId is passed to getEdge as an edge observation id, so this
						// load also fills the edges cache.
						ModelKey edge = getEdge(k.cid, k.edgeId);
						if(edge == null) {
							return Optional.absent();
						}

						// The edge's vendor id serves as its logical id in the destination-service
						// entity id, together with the enterprise id and the application id.
						String edgeLogicalId = getSdwanId(edge);
						String dstServiceGuid = GuidUtils.getVeloCloudEntityGuid(
								VeloCloudUtils.getVeloCloudEdgeDestinationServiceId(enterpriseId, edgeLogicalId, k.applicationId),
								managerId,
								ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE);

						// Null when no destination service with that guid exists; the absent
						// result is cached for the key.
						Long oid = configStore.getObjectId(k.cid, dstServiceGuid, true).get();
						if(oid == null) {
							return Optional.absent();
						}

						return Optional.of(ModelKey.create(k.cid, ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE_VALUE, oid));
					}
				});
		edges = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<EdgeKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(EdgeKey k) throws Exception {
						// The manager id and enterprise id both come from the customer's SD-WAN
						// data source. The enterprise guid built from them names the association
						// entity to read.
						String managerId = _getSDWanManagerId(k.cid);
						if(NullOrEmpty.isTrue(managerId)) {
							return Optional.absent();
						}

						String enterpriseId = _getEnterpriseId(k.cid);
						if(NullOrEmpty.isTrue(enterpriseId)) {
							return Optional.absent();
						}

						String enterpriseGuid = GuidUtils.getVeloCloudEntityGuid(enterpriseId, managerId, ObjectType.VELOCLOUD_ENTERPRISE);
						// The observation id is reduced with extractNumberOfLowerBits(…, 24)
						// before the association guid is built. Observation ids that reduce to the
						// same value share one association entity.
						VeloCloudEdgeObservationDomainIdAssociationEntity idAssociationEntity =
								ConfigStoreUtils.retrieveCanonicalObjectByGuid(
								k.cid,
								configStore,
								GuidUtils.getVeloCloudEdgeObservationIdAssociationGuid(enterpriseGuid, (int) ByteUtils.extractNumberOfLowerBits(k.edgeObservationId, 24)),
								VeloCloudEdgeObservationDomainIdAssociationEntity.ENTITY_TYPE,
								VeloCloudEdgeObservationDomainIdAssociationEntity.class,
								Clock.instance().getCurrentTimeMillis()).orNull();

						// Together with the non-empty check, this accepts only exactly one
						// associated entity; none or several give absent.
						if(idAssociationEntity != null && !NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities()) &&
								idAssociationEntity.getAssociatedEntities().size() <= 1) {
							return Optional.of(idAssociationEntity.getAssociatedEntities().iterator().next().getModelKey());
						}

						return Optional.absent();
					}
				});
		links = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<EdgeLinkKey, Optional<ModelKey>>() {
					@Override
					public Optional<ModelKey> load(EdgeLinkKey k) throws Exception {
						// The edge is resolved first, through the edges cache, and its vendor id
						// is used as the edge logical id in the link entity id.
						ModelKey edge = getEdge(k.cid, k.edgeObservationId);
						if(edge == null) {
							return Optional.absent();
						}
						String edgeLogicalId = getSdwanId(edge);
						if(NullOrEmpty.isTrue(edgeLogicalId)) {
							return Optional.absent();
						}

						String managerId = _getSDWanManagerId(k.cid);
						if(NullOrEmpty.isTrue(managerId)) {
							return Optional.absent();
						}

						String enterpriseId = _getEnterpriseId(k.cid);
						if(NullOrEmpty.isTrue(enterpriseId)) {
							return Optional.absent();
						}

						// The link entity id combines the enterprise id with the edge logical id
						// and the link UUID, each first converted with CommonUtils.uuidToString.
						String linkEntityId = VeloCloudUtils.getLinkEnterpriseId(enterpriseId, CommonUtils.uuidToString(edgeLogicalId),
								CommonUtils.uuidToString(k.linkUUID));

						Long objectId = configStore.getObjectId(k.cid, GuidUtils.getVeloCloudEntityGuid(linkEntityId, managerId, ObjectType.VELOCLOUD_LINK), true).get();
						if(objectId == null) {
							return Optional.absent();
						}

						return Optional.of(ModelKey.create(k.cid, ObjectType.VELOCLOUD_LINK_VALUE, objectId));
					}
				});
		sdwanBizPolicies = CacheBuilder.newBuilder()
				.maximumSize(MAX_SIZE)
				.expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<SDWanBizPolicyKey, Optional<ReferenceDO>>() {
					@Override
					public Optional<ReferenceDO> load(SDWanBizPolicyKey key)
							throws Exception {
						// The name is read at this load time and kept with the reference until the
						// entry expires.
						long ts = Clock.instance().getCurrentTimeMillis();
						String veloCloudEntityGuid = GuidUtils.getVeloCloudEntityGuid(
								VeloCloudUtils.getEnterpriseEntityId(key.enterpriseId, CommonUtils.uuidToString(key.bizPolicyId)),
								key.managerId,
								ObjectType.VELOCLOUD_BUSINESS_POLICY);
						// A null object id caches absent, so a policy added later is only seen
						// once this entry expires.
						Long oid = configStore.getObjectId(key.cid, veloCloudEntityGuid, true).get();
						if (oid == null) {
							return Optional.absent();
						} else {
							ModelKey mk = ModelKey.create(key.cid, ObjectType.VELOCLOUD_BUSINESS_POLICY, oid);
							// The reference always carries the policy model key; a name is set
							// only when the store has a non-empty one.
							ReferenceDO.Builder refDO = ReferenceDO.newBuilder().setModelKey(mk.getKey());
							final String name = ConfigStoreUtils.retrieveNameAsync(configStore, mk, ts).get();
							if (NullOrEmpty.isFalse(name)) {
								refDO.setName(name);
							}
							return Optional.of(refDO.build());
						}
					}
				});
	}

	/**
	 * Lazily creates the shared instance with double-checked locking. Only the first call's
	 * configStore and reporterCache are used; later calls get the existing instance and their
	 * arguments are ignored.
	 */
	public static SDWanFlowHelperCache getInstance(final ConfigStore configStore,
											  final ReporterCache reporterCache,
											  final Layer3DomainHelper l3DomainHelper) {

		if (instance == null) {
			synchronized(SDWanFlowHelperCache.class) {
				if (instance == null) {
					instance = new SDWanFlowHelperCache(configStore, reporterCache, l3DomainHelper, CACHE_EXPIRY_IN_MILLS);
				}
			}
		}
		return instance;
	}

	/**
	 * After this, the next getInstance call builds a new instance with empty caches and whatever
	 * arguments that call passes.
	 */
	public static void destroy() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Returns the entity's vendor id, or null if the entity is missing or has none. It serves
	 * manager ids and edge logical ids alike. Loader failures reach the caller wrapped by the
	 * cache.
	 */
	public final String getSdwanId(final ModelKey sdwanEntityMk) throws Exception {
		return sdwanEntitiesId.get(sdwanEntityMk).orNull();
	}
	
	/**
	 * Returns the enterprise model key of an SD-WAN edge, or null if the edge or its enterprise
	 * reference is missing.
	 */
	final ModelKey getSDWanEnterprise(final ModelKey sdwanEdgeMk) throws Exception {
		return sdwanEnterpriseByEdge.get(sdwanEdgeMk).orNull();
	}

	/**
	 * Calls whose timestamps align to the same value share one entry. The set is the cached
	 * instance and may be the immutable empty set.
	 */
	final Set<ModelKey> getL2s(final ModelKey vrf, final long ts) throws Exception {
		return l2sByVrf.get(new ModelKeyWithTime(vrf, ts));
	}
	
	/**
	 * Returns one range pair per IPv4 network address of the layer-2 network, as of the aligned
	 * time.
	 */
	final Set<Pair<Long, Long>> getIPSubnetRange(final ModelKey l2, final long ts) throws Exception {
		return subnetsByL2.get(new ModelKeyWithTime(l2, ts));
	}

	/**
	 * The result stays Optional here. The caller gets the enterprise and edge references together
	 * or neither.
	 */
	final Optional<SDWanData> getSDWanData(final ModelKey sdwanMgr, final int observationDomainId) throws Exception {
		return sdwanEdgeByObservationDomainId.get(new SDWanEdgeKey(sdwanMgr, observationDomainId));
	}
	
	/**
	 * Resolves an edge from its logical id within a manager and enterprise; returns null when the
	 * store has no such guid.
	 */
	final ModelKey getEdge(int cid, final String managerId,
							 final String enterpriseId, final String edgeLogicalId) throws Exception {
		return edgeByLogicalid.get(new SDWanEdgeLogicalIdKey(cid, managerId, enterpriseId, edgeLogicalId)).orNull();
	}
	
	final ModelKey getGateway(final int cid, final String managerId, final String gwLogicalId) throws Exception {
		return gwByLogicalid.get(new SDWanGatewayKey(cid, managerId, gwLogicalId)).orNull();
	}

	/**
	 * Picks the first of the sorted vendor ids; for example, {"b7", "a2"} yields "a2". Returns
	 * null when the manager has no enterprises with vendor ids.
	 */
	final String getEnterpriseId(int cid, final String managerId) throws Exception {
		final Set<String> enterpriseIds = enterpriseIdsByMgr.get(new SDWanManagerKey(cid, managerId));
		if (NullOrEmpty.isFalse(enterpriseIds)) {
			return enterpriseIds.iterator().next();
		}
		return null;
	}

	/**
	 * Returns the destination-service key for an edge observation id and application id, or null
	 * if any step of the chain is missing.
	 */
	public ModelKey getDestinationService(final int cid, final int edgeId, final int applicationId) throws Exception {
		return dstServiceMks.get(new DestinationServiceKey(cid, edgeId, applicationId)).orNull();
	}

	/**
	 * Resolves an edge from its observation id through the customer's SD-WAN manager and
	 * enterprise. Returns null unless exactly one edge is associated.
	 */
	public ModelKey getEdge(final int cid, final int edgeObservationId) throws Exception {
		return edges.get(new EdgeKey(cid, edgeObservationId)).orNull();
	}

	/**
	 * Resolves a link model key; returns null if the edge, its logical id, the manager id, the
	 * enterprise id or the link object cannot be found.
	 */
	public ModelKey getLink(final int cid, final String collectorIID, final int edgeObservationId, final String linkUUID) throws Exception {
		return links.get(new EdgeLinkKey(cid, collectorIID, edgeObservationId, linkUUID)).orNull();
	}

	/**
	 * Walks the manager's enterprises in reference order and returns the first one whose
	 * association entity for this observation id has exactly one edge. Names are attached when the
	 * store has them.
	 */
	private Optional<SDWanData> getSdWanData(final ModelKey sdwanMgrMK, final int observationDomainId, final long ts) throws Exception {
		final VeloCloudManager sdwanMgr = ConfigStoreUtils.retrieveCanonicalObjectAsync(
				configStore, sdwanMgrMK, VeloCloudManager.class, ts).get();

		if (sdwanMgr != null && !NullOrEmpty.isTrue(sdwanMgr.getEnterprises())) {
			for (Reference enterpriseRef: sdwanMgr.getEnterprises()) {
				// The enterprise's guid is looked up from its numeric object id. Only the first
				// guid returned is used, and an enterprise with none is skipped.
				Iterable<String> guids = configStore.getObjectGUIDForId(enterpriseRef.getModelKey().getCustomerId(),
						enterpriseRef.getModelKey().getObjectId()).get();
				if(NullOrEmpty.isTrue(guids)) {
					continue;
				}
				String enterpriseGuid = guids.iterator().next();
				// The observation id is reduced with extractNumberOfLowerBits(…, 24) before
				// building the association guid, the same way the edges cache does.
				VeloCloudEdgeObservationDomainIdAssociationEntity idAssociationEntity  =
						ConfigStoreUtils.retrieveCanonicalObjectByGuid(
								enterpriseRef.getModelKey().getCustomerId(),
								configStore,
								GuidUtils.getVeloCloudEdgeObservationIdAssociationGuid(enterpriseGuid, (int) ByteUtils.extractNumberOfLowerBits(observationDomainId, 24)),
								VeloCloudEdgeObservationDomainIdAssociationEntity.ENTITY_TYPE,
								VeloCloudEdgeObservationDomainIdAssociationEntity.class, ts).orNull();

				if(idAssociationEntity != null && !NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
					// An ambiguous association is logged and skipped, so the search moves on to
					// the next enterprise instead of picking one edge.
					if(idAssociationEntity.getAssociatedEntities().size() > 1) {
						logger.error("More than two edges associated for edge observation domain id :: observation id={}, idAssociationEntity={}", observationDomainId, idAssociationEntity.getModelKey());
						continue;
					}
					// The enterprise reference keeps its model key even when the name lookup
					// returns nothing.
					final ReferenceDO.Builder sdwanEnterprise = ReferenceDO.newBuilder().setModelKey(enterpriseRef.getModelKey().getKey());
					String enterpriseName = ConfigStoreUtils.retrieveNameAsync(configStore, enterpriseRef.getModelKey(), ts).get();
					if (NullOrEmpty.isFalse(enterpriseName)) {
						sdwanEnterprise.setName(enterpriseName);
					}

					// Safe to take the only element here: the set is non-empty and has at most one
					// entry.
					Reference edgeRef = idAssociationEntity.getAssociatedEntities().iterator().next();
					final ReferenceDO.Builder sdwanEdge = ReferenceDO.newBuilder().setModelKey(edgeRef.getModelKey().getKey());
					final String edgeName= ConfigStoreUtils.retrieveNameAsync(configStore, edgeRef.getModelKey(), ts).get();
					if (NullOrEmpty.isFalse(edgeName)) {
						sdwanEdge.setName(edgeName);
					}

					return Optional.of(new SDWanData(sdwanEnterprise.build(), sdwanEdge.build()));
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Resolves the customer's manager id first and returns null if that fails; otherwise it
	 * returns the smallest enterprise vendor id for that manager.
	 */
	private String _getEnterpriseId(int cid) throws Exception {
		String managerId = _getSDWanManagerId(cid);
		if(NullOrEmpty.isTrue(managerId)) {
			return null;
		}
		return getEnterpriseId(cid, managerId);
	}

	/**
	 * Follows ReporterCache from customer id to SD-WAN data source to its manager, then returns
	 * that manager's vendor id. Null at any missing step.
	 */
	private String _getSDWanManagerId(int cid) throws Exception {
		ReferenceDO sdwan = reporterCache.getSDWanDataSource(cid);
		if(sdwan == null) {
			return null;
		}

		ReferenceDO sdwanMgr = reporterCache.getSDWanManagerForSDWanDataSource(ModelKey.create(sdwan.getModelKey())).orNull();
		if(sdwanMgr == null) {
			return null;
		}

		return getSdwanId(ModelKey.create(sdwanMgr.getModelKey()));
	}

	/**
	 * Returns a reference with the policy model key and, if present, its name; null when the store
	 * has no policy with that guid.
	 */
	public ReferenceDO getSDWanBusinessPolicy(final int cid,
												   final String sdwanManagerId, final String enterpriseId,
												   final String vcBizPolicyId) throws Exception {
		return sdwanBizPolicies.get(new SDWanBizPolicyKey(cid, sdwanManagerId, enterpriseId, vcBizPolicyId)).orNull();
	}

	/**
	 * Cache key that pairs a model key with a timestamp aligned through
	 * MetricCommonUtils.upperAlign.
	 */
	@VisibleForTesting
	static final class ModelKeyWithTime {
		@VisibleForTesting
		static final int UPPER_ALIGN_BOUNDARY_IN_SECONDS = 300;
		private final ModelKey modelKey;
		private final long ts;
		private ModelKeyWithTime(final ModelKey modelKey, final long ts) {
			this.modelKey = modelKey;
			// Aligning in the constructor makes equals and hashCode compare aligned values, so
			// nearby raw timestamps that align to the same value hit one cache entry.
			this.ts = MetricCommonUtils.upperAlign(ts, UPPER_ALIGN_BOUNDARY_IN_SECONDS);
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ModelKeyWithTime that = (ModelKeyWithTime) o;
			return ts == that.ts &&
				Objects.equals(modelKey, that.modelKey);
		}
		@Override
		public int hashCode() {
			return Objects.hash(modelKey, ts);
		}
	}

	/**
	 * Value key for the observation-domain cache; equal manager key and observation id give the
	 * same entry.
	 */
	static final class SDWanEdgeKey {
		private final ModelKey sdwanMgr;
		private final int observationDomainId;

		private SDWanEdgeKey(ModelKey sdwanMgr, int edgeId) {
			this.sdwanMgr = sdwanMgr;
			this.observationDomainId = edgeId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SDWanEdgeKey that = (SDWanEdgeKey) o;
			return observationDomainId == that.observationDomainId &&
					Objects.equals(sdwanMgr, that.sdwanMgr);
		}

		@Override
		public int hashCode() {

			return Objects.hash(sdwanMgr, observationDomainId);
		}
	}

	/**
	 * Holds the enterprise and edge references found together in getSdWanData.
	 */
	final static class SDWanData {
		ReferenceDO sdwanEnterprise;
		ReferenceDO sdwanEdge;

		SDWanData(ReferenceDO sdwanEnterprise, ReferenceDO sdwanEdge) {
			this.sdwanEnterprise = sdwanEnterprise;
			this.sdwanEdge = sdwanEdge;
		}
	}

	/**
	 * Value key for edge lookups by logical id. All four fields take part in equality, so the same
	 * logical id under another enterprise is a separate entry.
	 */
	private final static class SDWanEdgeLogicalIdKey {
		final int cid;
		final String managerId;
		final String enterpriseId;
		final String edgeLogicalId;

		SDWanEdgeLogicalIdKey(final int cid, final String managerId,
							  final String enterpriseId, final String edgeLogicalId) {
			this.cid = cid;
			this.managerId = managerId;
			this.enterpriseId = enterpriseId;
			this.edgeLogicalId = edgeLogicalId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SDWanEdgeLogicalIdKey that = (SDWanEdgeLogicalIdKey) o;
			return cid == that.cid &&
					Objects.equals(managerId, that.managerId) &&
					Objects.equals(enterpriseId, that.enterpriseId) &&
					Objects.equals(edgeLogicalId, that.edgeLogicalId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, managerId, enterpriseId, edgeLogicalId);
		}
	}

	/**
	 * Value key for gateway lookups; equality uses the customer id, manager id and gateway logical
	 * id.
	 */
	private final static class SDWanGatewayKey {
		final int cid;
		final String managerId;
		final String gwLogicalId;

		SDWanGatewayKey(final int cid, final String managerId, final String gwLogicalId) {
			this.cid = cid;
			this.managerId = managerId;
			this.gwLogicalId = gwLogicalId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SDWanGatewayKey that = (SDWanGatewayKey) o;
			return cid == that.cid &&
					Objects.equals(managerId, that.managerId) &&
					Objects.equals(gwLogicalId, that.gwLogicalId);
		}
		@Override
		public int hashCode() {
			return Objects.hash(cid, managerId, gwLogicalId);
		}
	}

	/**
	 * Value key for the sorted enterprise-id set of one manager within one customer.
	 */
	private final static class SDWanManagerKey {
		private final int cid;
		private final String managerId;

		SDWanManagerKey(final int cid, final String managerId) {
			this.cid = cid;
			this.managerId = managerId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SDWanManagerKey that = (SDWanManagerKey) o;
			return cid == that.cid &&
					Objects.equals(managerId, that.managerId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, managerId);
		}
	}

	/**
	 * Value key for destination-service lookups; all three ints must match for a cache hit.
	 */
	private static final class DestinationServiceKey {
		private final int cid;
		private final int edgeId;
		private final int applicationId;

		DestinationServiceKey(int cid, int edgeId, int applicationId) {
			this.cid = cid;
			this.edgeId = edgeId;
			this.applicationId = applicationId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DestinationServiceKey that = (DestinationServiceKey) o;
			return cid == that.cid &&
					edgeId == that.edgeId &&
					applicationId == that.applicationId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, edgeId, applicationId);
		}
	}

	/**
	 * Domain key class which is cid:domainId.
	 */
	private static final class DomainKey {
		private final int cid;
		private final int domainId;

		DomainKey(int cid, int domainId) {
			this.cid = cid;
			this.domainId = domainId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DomainKey domainKey = (DomainKey) o;
			return cid == domainKey.cid &&
					domainId == domainKey.domainId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, domainId);
		}
	}

	/**
	 * Value key for edge lookups by customer id and observation id. The raw observation id is
	 * compared, not its reduced form.
	 */
	private static final class EdgeKey {
		private final int cid;
		private int edgeObservationId;

		EdgeKey(int cid, int edgeObservationId) {
			this.cid = cid;
			this.edgeObservationId = edgeObservationId;
		}

		@Override
		public boolean equals(final Object edgeKey) {
			if (this == edgeKey) return true;
			if (edgeKey == null || getClass() != edgeKey.getClass()) return false;
			EdgeKey other = (EdgeKey) edgeKey;
			return cid == other.cid &&
					edgeObservationId == other.edgeObservationId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, edgeObservationId);
		}
	}

	/**
	 * Value key for link lookups. The loader does not read collectorIID, but it still takes part
	 * in equality, so the same link seen with different collector ids is loaded and cached once
	 * per id.
	 */
	private static final class EdgeLinkKey {
		private final int cid;
		private final String collectorIID;
		private final int edgeObservationId;
		private final String linkUUID;

		EdgeLinkKey(int cid, String collectorIID, int edgeObservationId, String linkUUID) {
			this.cid = cid;
			this.collectorIID = collectorIID;
			this.edgeObservationId = edgeObservationId;
			this.linkUUID = linkUUID;
		}

		@Override
		public boolean equals(final Object edgeLinkKey) {
			if (this == edgeLinkKey) return true;
			if (edgeLinkKey == null || getClass() != edgeLinkKey.getClass()) return false;
			EdgeLinkKey that = (EdgeLinkKey) edgeLinkKey;
			return cid == that.cid &&
					edgeObservationId == that.edgeObservationId &&
					Objects.equals(collectorIID, that.collectorIID) &&
					Objects.equals(linkUUID, that.linkUUID);
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, collectorIID, edgeObservationId, linkUUID);
		}
	}

	/**
	 * Value key for business-policy lookups; all four fields take part in equality and hashing.
	 */
	private static final class SDWanBizPolicyKey {
		private final int cid;
		private final String managerId;
		private final String enterpriseId;
		private final String bizPolicyId;

		private SDWanBizPolicyKey(final int cid,
								  final String managerId, final String enterpriseId,
								  final String bizPolicyId) {
			this.cid = cid;
			this.managerId = managerId;
			this.enterpriseId = enterpriseId;
			this.bizPolicyId = bizPolicyId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SDWanBizPolicyKey that = (SDWanBizPolicyKey) o;
			return cid == that.cid &&
					Objects.equals(managerId, that.managerId) &&
					Objects.equals(enterpriseId, that.enterpriseId) &&
					Objects.equals(bizPolicyId, that.bizPolicyId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(cid, managerId, enterpriseId, bizPolicyId);
		}
	}
}
