package com.pelvanix.programs.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.pelvanix.common.AdminDomainMappings;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSFlowContext;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.hybridity.vmware.hcx.HcxL2ExtensionAdminDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudAdminDomain;
import com.pelvanix.model.vmware.nsx.core.NSXTManagerFlowContext;
import com.pelvanix.model.vmware.nsx.core.NsxtFlowContext;
import com.pelvanix.model.vmware.nsxt.core.NSXTFederationL2ExtensionAdminDomain;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerFlowContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to generate/retrieve unique identities for L3 domains.
 *
 * To access DomainUniqueIdService invoke getInstance(configStore)
 *
 */
@ThreadSafe
public class DomainUniqueIdService {

    private static final Logger logger = LoggerFactory.getLogger(DomainUniqueIdService.class);
    private static final char INITIAL_VALUE = 'd';
    private static final long MAX_SIZE = 1000L; // Cache size of customer ids
    private static final String BOOKMARK_KEY = "%d_UniqueIdentity_%s";
    public static final String ALL_ADMIN_DOMAIN_CONSUMED_STATUS = "ALL_ADMIN_DOMAIN_CONSUMED_STATUS";
    public static final String ALL_ADMIN_DOMAIN_CONSUMED_STATUS_SET_VAL = String.valueOf(true);
    public static final int DEFAULT_MAX_VALUE = 65535; // Max allowed number of unique identities is unicode range

    private static DomainUniqueIdService instance;
    private final LoadingCache<Integer, Cache> caches;
    private static final List<ObjectType> flowContextOTs;

    static {
        flowContextOTs = new ArrayList<>();
        flowContextOTs.add(ObjectType.LAYER3_DOMAIN);
        flowContextOTs.add(ObjectType.AWS_FLOW_CONTEXT);
        flowContextOTs.add(ObjectType.AZURE_FLOW_CONTEXT);
        flowContextOTs.add(ObjectType.NSXT_FLOW_CONTEXT);
        flowContextOTs.add(ObjectType.POLICYMANAGER_FLOW_CONTEXT);
        flowContextOTs.add(ObjectType.VELOCLOUD_ADMIN_DOMAIN);
        flowContextOTs.add(ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN);
        flowContextOTs.add(ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN);
        flowContextOTs.add(ObjectType.NSXT_MANAGER_FLOW_CONTEXT);
    }

    private DomainUniqueIdService(ConfigStore configStore, int maxAllowedValue) {
        // TODO: Would be restricting maximum customer ids by the cache size.
        caches = CacheBuilder.newBuilder()
                             .maximumSize(MAX_SIZE)
                             .expireAfterWrite(10, TimeUnit.MINUTES)
                             .build(
                                     new CacheLoader<Integer, Cache>() {
                                         public Cache load(final Integer cid) {
                                             return new Cache(cid, configStore, maxAllowedValue);
                                         }
                                     });
    }

    public static DomainUniqueIdService getInstance(ConfigStore configStore) {
        if (instance == null) {
            synchronized (DomainUniqueIdService.class) {
                if (instance == null) {
                    instance = new DomainUniqueIdService(configStore, DEFAULT_MAX_VALUE);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    static DomainUniqueIdService getTestInstance(ConfigStore configStore, int maxAllowedValue) {
        if (instance == null) {
            synchronized (DomainUniqueIdService.class) {
                if (instance == null) {
                    instance = new DomainUniqueIdService(configStore, maxAllowedValue);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Retrieve unique identity for the specified IP domain for the customer id.
     *
     * @param cid customer id
     * @param contextMk IP domain ModelKey
     * @param ts timestamp at which the domain is read
     * @return char to represent Context ID
     */
    public final char getUniqueIdForDomain(int cid, ModelKey contextMk, long ts) {
        try {
            return caches.get(cid).getUniqueIdForDomain(contextMk, ts);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Retrieve unique identity for the specified IP domain for the customer id. Creates a new unique identity if none exists.
     *
     * @param cid customer id
     * @param domainGuid IP domain guid
     * @return char to represent Context ID
     */
    public final char getOrCreateUniqueIdForDomain(int cid, String domainGuid, ObjectType domainType) {
        try {
            return caches.get(cid).getOrCreateUniqueIdForDomain(domainGuid, domainType);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Removes the specified uniqueId
     *
     * @param cid customer id
     * @param uniqueId
     * @return true if removed else false
     */
    public final boolean removeUniqueId(int cid, char uniqueId) {
        try {
            if (!caches.get(cid).remove(uniqueId)) {
                return false;
            } else {
                // Reset all consumed fields once the ids are available for consume.
                caches.get(cid).resetAllConsumedFields();
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        return true;
    }

    private static boolean isReservedIdentity(char bookmark) {
        return bookmark < INITIAL_VALUE;
    }

    @VisibleForTesting
    public static String getBookmarkKey(int cid) {
        return String.format(BOOKMARK_KEY, cid, ObjectType.LAYER3_DOMAIN);
    }

    /**
     * Cache for customer id. Perform db 'get' for every getUniqueIdentity request. Perform db 'set' at the end to avoid max allowed increment
     * departure in a concurrent env.
     */
    private static final class Cache {

        private static final long EXPIRY_MS = 30 * 60 * 1000; // 30 mins.
        private final ConfigStore configStore;
        private final int maxAllowedValue;
        private final int cid;
        private final ConcurrentMap<Long, Character> oid2Ids = new ConcurrentHashMap<>();
        private final AtomicLong allDomainConsumedTs = new AtomicLong(Long.MAX_VALUE);
        private final AtomicBoolean isAllDomainConsumed = new AtomicBoolean(false);

        private Cache(int cid, ConfigStore configStore, int maxAllowedValue) {
            this.cid = cid;
            this.configStore = configStore;
            this.maxAllowedValue = maxAllowedValue;

            init();
        }

        private void init() {
            try {
                // TODO: Monitor if this becomes a memory trend/bottleneck in future
                Set<ModelKey.WithTime> allDomainMks = Sets.newHashSet();
                long ts = Clock.instance().getCurrentTimeMillis();
                for (ObjectType ot : flowContextOTs) {
                    allDomainMks.addAll(Sets.newHashSet(ConfigStoreUtils.retrieveAllIdsAt(
                            configStore,
                            BaseCoreEntity.PropertyName._canonical.name(),
                            ot.getNumber(),
                            ts,
                            cid).get()));
                }
                for (ModelKey.WithTime domainMkWithTime : allDomainMks) {
                    ModelKey domainMk = domainMkWithTime.getModelKey();
                    FlowContext domain = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, domainMk, FlowContext.class, domainMkWithTime.getTimestamp()).get();
                    if (isUniqueIdenitySet(domainMk.getObjectId(), domain) && !isReservedIdentity(domain.getUniqueIdentity())) {
                        oid2Ids.putIfAbsent(domainMk.getObjectId(), domain.getUniqueIdentity());
                    }
                }
            } catch (Exception e) {
                logger.error("Error in building unique domain ids map for customerId=[{}]", cid, e);
                throw Throwables.propagate(e);
            }
        }

        private char getOrCreateUniqueIdForDomain(String domainGuid, ObjectType domainType) throws Exception {
            // Reserved ids for the default and the invalid domain
            if (Layer3Domain.DEFAULT_DOMAIN.equals(domainGuid))
                return '\u0001';
            if (Layer3Domain.INVALID_DOMAIN.equals(domainGuid))
                return '\u0002';
            synchronized (oid2Ids) {
                String entityType = getDomainEntityType(domainType);
                Optional<FlowContext> flowContextOptional = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid, configStore, domainGuid, entityType, FlowContext.class, Clock.instance().getCurrentTimeMillis());
                if (flowContextOptional.isPresent()) {
                    FlowContext flowContext = flowContextOptional.get();
                    if (flowContext != null && flowContext.getUniqueIdentity() != null && flowContext.getModelKey() != null) {
                        oid2Ids.putIfAbsent(flowContext.getModelKey().getObjectId(), flowContext.getUniqueIdentity());
                        return flowContext.getUniqueIdentity();
                    }
                }
                Long oid = configStore.getOrCreateObjectIdWithStatus(cid, domainGuid).get().getLeft();
                if (oid2Ids.containsKey(oid)) {
                    return oid2Ids.get(oid);
                } else {
                    char uniqueId = getUniqueIdentity(oid);
                    oid2Ids.putIfAbsent(oid, uniqueId);
                    return uniqueId;
                }
            }
        }

        private boolean remove(char uniqueId) {
            synchronized (oid2Ids) {
                if (oid2Ids.containsValue(uniqueId)) {
                    List<Long> oids = oid2Ids.entrySet().stream()
                                             .filter((e) -> e.getValue() == uniqueId)
                                             .map(Map.Entry::getKey)
                                             .collect(Collectors.toList());
                    if (oids.size() > 1) {
                        logger.error("More than one oids {} are associated with id {} for cid {}", oids, (int) uniqueId, cid);
                    }

                    for (long oid : oids) {
                        oid2Ids.remove(oid);
                    }
                    return true;
                }
                return false;
            }
        }

        private char getUniqueIdForDomain(ModelKey contextMk, long ts) throws Exception {
            // Reserved ids for the default and the invalid domain
            if (Layer3DomainHelper.getInstance(configStore).isDefaultIpDomain(cid, contextMk)) {
                return '\u0001';
            }
            if (Layer3DomainHelper.getInstance(configStore).isInvalidIpDomain(cid, contextMk)) {
                return '\u0002';
            }
            long oid = contextMk.getObjectId();
            if (oid2Ids.containsKey(oid)) {
                return oid2Ids.get(oid);
            } else {
                FlowContext flowContext = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, contextMk, FlowContext.class, ts).get();
                if (flowContext != null && flowContext.getUniqueIdentity() != null && flowContext.getUniqueIdentity() > 0) {
                    oid2Ids.putIfAbsent(contextMk.getObjectId(), flowContext.getUniqueIdentity());
                    return flowContext.getUniqueIdentity();
                }
            }
            return '\u0002';
        }

        private boolean isUniqueIdenitySet(long domainOid, FlowContext layer3Domain) {
            if(layer3Domain != null) {
                if(layer3Domain.getUniqueIdentity() != null && layer3Domain.getUniqueIdentity() > 0) {
                    return true;
                }
            }
            return oid2Ids.containsKey(domainOid);
        }

        private char getUniqueIdentity(long domainOid) throws Exception {

            // Checking if all domains are consumed
            if (checkAndResetAllDomainConsumed()) {
                throw new RuntimeException("All IP Domain unique ids are consumed for customer id: " + cid);
            }

            synchronized (oid2Ids) {

                if (oid2Ids.containsKey(domainOid)) {
                    return oid2Ids.get(domainOid);
                }

                String key = getBookmarkKey(cid);
                ConfigStore.KeyValueStore keyValStore = configStore.getKeyValStore();
                String value = keyValStore.get(cid, key).get();
                char bookmark = NullOrEmpty.isTrue(value) ? INITIAL_VALUE : (char) Integer.parseInt(value);
                char uniqueIdentity = getUniqueIdForIpDomain(bookmark);
                keyValStore.set(cid, key, String.valueOf((int) uniqueIdentity), Long.MAX_VALUE).get();

                logger.info("Assigned uniqueIdentity=[{}] to l3=[{}]", (int) uniqueIdentity, domainOid);
                return uniqueIdentity;
            }
        }

        private char getUniqueIdForIpDomain(Character bookmark) {
            synchronized (oid2Ids) {
                // TODO: Better way to handle this. Still not handling the max-size exceeds issue
                while (oid2Ids.size() <= (maxAllowedValue - 100)) {
                    if (isReservedIdentity(bookmark) || (bookmark > maxAllowedValue)) {
                        bookmark = INITIAL_VALUE;
                    }

                    if (oid2Ids.containsValue(bookmark)) {
                        bookmark = (char) (bookmark + 1);
                    } else {
                        return bookmark;
                    }
                }
                setAllConsumedFields(Clock.instance().getCurrentTimeMillis());
                throw new RuntimeException("All IP Domain unique ids are consumed for customer id: " + cid);
            }
        }

        private synchronized boolean checkAndResetAllDomainConsumed() {
            return checkAndResetAllDomainConsumed(Clock.instance().getCurrentTimeMillis(), EXPIRY_MS);
        }

        private synchronized boolean checkAndResetAllDomainConsumed(long ts, long expiryMs) {
            if (!isAllDomainConsumed.get()) {
                return false;
            }

            if (isAllDomainConsumed.get()) {
                if (ts - allDomainConsumedTs.get() < expiryMs) {
                    return true;
                }
                // Resetting if the time is beyond expiry
                resetAllConsumedFields();
            }

            return false;
        }

        private void setAllConsumedFields(long ts) {
            try {
                isAllDomainConsumed.set(true);
                allDomainConsumedTs.set(ts);
                configStore.getKeyValStore().set(cid,
                                                 ALL_ADMIN_DOMAIN_CONSUMED_STATUS,
                                                 ALL_ADMIN_DOMAIN_CONSUMED_STATUS_SET_VAL,
                                                 ts + EXPIRY_MS)
                                                 .get();
            } catch (Exception e) {
                logger.error("Error in setting all domains consumed status to true for cid {} at ts {}", cid, ts, e);
            }
        }

        private void resetAllConsumedFields() {
            try {
                isAllDomainConsumed.set(false);
                allDomainConsumedTs.set(Long.MAX_VALUE);
                configStore.getKeyValStore().delete(cid, ALL_ADMIN_DOMAIN_CONSUMED_STATUS).get();
            } catch (Exception e) {
                logger.error("Error in resetting all domains consumed status for cid {} at ts {}", cid, e);
            }
        }
    }

    private static String getDomainEntityType(ObjectType domainType) {
        switch (domainType) {
            case AWS_FLOW_CONTEXT: {
                return AWSFlowContext.ENTITY_TYPE;
            }
            case NSXT_FLOW_CONTEXT: {
                return NsxtFlowContext.ENTITY_TYPE;
            }
            case POLICYMANAGER_FLOW_CONTEXT: {
                return PolicyManagerFlowContext.ENTITY_TYPE;
            }
            case VELOCLOUD_ADMIN_DOMAIN: {
                return VeloCloudAdminDomain.ENTITY_TYPE;
            }
            case HCX_L2_EXTENSION_ADMIN_DOMAIN: {
                return HcxL2ExtensionAdminDomain.ENTITY_TYPE;
            }
            case NSXT_FEDERATION_ADMIN_DOMAIN: {
                return NSXTFederationL2ExtensionAdminDomain.ENTITY_TYPE;
            }
            case NSXT_MANAGER_FLOW_CONTEXT: {
                return NSXTManagerFlowContext.ENTITY_TYPE;
            }
            default: {
                return Layer3Domain.ENTITY_TYPE;
            }
        }
    }

    /**
     * Build AdminDomainMappings Proto object for the corresponding customerId
     *
     * @param configStore
     * @param customerId
     * @return AdminDomainMappings.proto object
     * @throws Exception
     */
    @VisibleForTesting
    public static AdminDomainMappings extractAdminDomainMappingsProto(ConfigStore configStore, int customerId) throws Exception {
        AdminDomainMappings.Builder adminDomainMappingsBuilder = AdminDomainMappings.newBuilder();
        DataModel dataModel = DataModelFactory.createFromResources();
        long now = Clock.instance().getCurrentTimeMillis();
        ChangeEventQueue changeEventQueue = new ChangeEventQueue();
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, now, changeEventQueue);
        DomainUniqueIdService domainUIdService = DomainUniqueIdService.getInstance(configStore);

        if (dataModel.isMetaType(ObjectType.FLOW_CONTEXT)) {
            List<ObjectType> objOTs = dataModel.expandTypes(ObjectType.FLOW_CONTEXT);
            for (ObjectType ot : objOTs) {
                Iterable<ModelKey> adminDomainMks = session.getAllModelKeys(customerId, ot,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                for (ModelKey adminDomainMK : adminDomainMks) {
                    char domainId = domainUIdService.getUniqueIdForDomain(customerId, adminDomainMK, now);
                    long domainOid = adminDomainMK.getObjectId();
                    String objectGUIDForId = configStore.getObjectGUIDForId(customerId, domainOid).get().get(0);
                    adminDomainMappingsBuilder.addMapping(AdminDomainMappings.Mapping.newBuilder()
                            .setDomainGuid(objectGUIDForId).setDomainId(String.valueOf(domainId)).build());
                }
            }
        }
        logger.debug("Admin Domain mappings generated for cid: {} are: {}", customerId,
                adminDomainMappingsBuilder.getMappingList());
        return adminDomainMappingsBuilder.build();
    }
}
