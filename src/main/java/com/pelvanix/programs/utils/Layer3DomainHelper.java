package com.pelvanix.programs.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to get information about Admin Domains
 *
 */
@ThreadSafe
public class Layer3DomainHelper {
    private static Logger logger = LoggerFactory.getLogger(Layer3DomainHelper.class.getName());

    public static final String GLOBAL_NAT_DOMAIN_GUID = "global-nat-domain";

    public static final String GLOBAL_NAT_DOMAIN_NAME = "Global";

    private static final int MAX_CUSTOMER_ENTERIES = 1000;

    private static final int CACHE_EXPIRY_IN_MILLS = 10 * 60 * 1000;

    private static final double DUP_ASSOC_ENTRY_RARE_PCT = 0.001;

    private static Layer3DomainHelper instance;

    private final ConfigStore configStore;

    private final LoadingCache<Integer, Cache> caches; // cid, in-memory cache.

    public static final String IS_NAT_ENABLED_KEY = "IS-NAT-ENABLED-KEY";

    private Layer3DomainHelper(ConfigStore configStore, final int expiryTimeInMillis) {
        this.configStore = configStore;

        caches = CacheBuilder.newBuilder().maximumSize(MAX_CUSTOMER_ENTERIES)
            .expireAfterWrite(expiryTimeInMillis, TimeUnit.MILLISECONDS).build(new CacheLoader<Integer, Cache>() {
                @Override
                public Cache load(Integer cid) throws Exception {
                    long timeStamp = Clock.instance().getCurrentTimeMillis();

                    ModelKey defaultDomain =
                        ModelKey.create(cid, ObjectType.LAYER3_DOMAIN_VALUE, (long) configStore
                            .getOrCreateObjectIdWithStatus(cid, Layer3Domain.DEFAULT_DOMAIN).get().getKey());
                    ModelKey invalidDomain =
                        ModelKey.create(cid, ObjectType.LAYER3_DOMAIN_VALUE, (long) configStore
                            .getOrCreateObjectIdWithStatus(cid, Layer3Domain.INVALID_DOMAIN).get().getKey());

                    ModelKey globalNatDomain =
                        ModelKey.create(cid, ObjectType.NAT_DOMAIN_VALUE, (long) configStore
                            .getOrCreateObjectIdWithStatus(cid, GLOBAL_NAT_DOMAIN_GUID).get().getKey());

                    String natStatus = (String) configStore.getKeyValStore().get(cid, getNATEnabledKey()).get();
                    boolean isNatEnabled = Boolean.valueOf(natStatus);

                    return new Cache(defaultDomain, invalidDomain, globalNatDomain, isNatEnabled);
                }
            });
    }

    public static Layer3DomainHelper getInstance(ConfigStore configStore) {
        if (instance == null) {
            synchronized (Layer3DomainHelper.class) {
                if (instance == null) {
                    instance = new Layer3DomainHelper(configStore, CACHE_EXPIRY_IN_MILLS);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    static Layer3DomainHelper getTestInstance(ConfigStore configStore, int expiryTimeInMillis) {
        if (instance == null) {
            synchronized (Layer3DomainHelper.class) {
                if (instance == null) {
                    instance = new Layer3DomainHelper(configStore, expiryTimeInMillis);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the singleton instance.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    public final ModelKey getGlobalNatDomain(int cid) {
        return get(cid).globalNatDomain;
    }

    public boolean isGlobalNatDomain(NatDomain natDomain) {
        return natDomain == null || GLOBAL_NAT_DOMAIN_GUID.equals(natDomain.getObjectGuid());
    }

    public boolean isGlobalNatDomain(ModelKey natDomainMk) {
        return get(natDomainMk.getCustomerId()).globalNatDomain.equals(natDomainMk);
    }

    public final ModelKey getDefaultDomain(int cid) {
        return get(cid).defaultDomain;
    }

    public final ModelKey getInvalidDomain(int cid) {
        return get(cid).invalidDomain;
    }

    public final boolean isNatEnabled(int cid) {
        return get(cid).isNatEnabled;
    }

    public final boolean isDefaultIpDomain(int cid, ModelKey ipDomain) {
        return get(cid).defaultDomain.getObjectId() == ipDomain.getObjectId();
    }

    public final boolean isInvalidIpDomain(int cid, ModelKey ipDomain) {
        return get(cid).invalidDomain.getObjectId() == ipDomain.getObjectId();
    }

    /**
     * Routine to get the name of an ip domain model key.
     *
     * @param cid customer ID
     * @param timeStamp timestamp
     * @param ipDomain ip-domain model key
     * @return name of the ip domain
     */
    @Nullable public final String getIpDomainName(int cid, long timeStamp, ModelKey ipDomain) {
        try {
            Cache cache = get(cid);

            if (cache.defaultDomain.equals(ipDomain)) {
                return Layer3Domain.DEFAULT_DOMAIN_NAME;
            } else if (cache.invalidDomain.equals(ipDomain)) {
                return Layer3Domain.INVALID_DOMAIN_NAME;
            }

            // Not default, or invalid.
            return ConfigStoreUtils.retrieveNameAsync(configStore, ipDomain, timeStamp).get();
        } catch (Exception e) {
            logger.error("Error in getting ip domain {} at ts {}", ipDomain, timeStamp, e);
            throw Throwables.propagate(e);
        }
    }

    public final ModelKey getL3ForUniqueIdentity(int cid, long timeStamp, char ipDomain) {
        try {
            Cache cache = get(cid);

            // Short ip domain markers: 2 = invalid, 1 = default, 0 = unknown.
            if ('\u0002' == ipDomain) {
                return cache.invalidDomain;
            } else if ('\u0001' == ipDomain) {
                return cache.defaultDomain;
            } else if ('\0' == ipDomain) {

                if (cache.isNatEnabled) {
                    logger.info("IpDomain not known and nat is enabled for cid={}, ipDomain={}", cid, ipDomain);
                    return cache.invalidDomain;
                } else {
                    return cache.defaultDomain;
                }
            }

            // Retrieve the canonical object of unique guid.
            String shortIpGuid = GuidUtils.getShortIpAssociationGuid(ipDomain);
            IdAssociationEntity associationEntity =
                ConfigStoreUtils
                    .retrieveCanonicalObjectByGuid(cid, configStore, shortIpGuid, IdAssociationEntity.ENTITY_TYPE,
                        IdAssociationEntity.class, timeStamp)
                    .orNull();
            if (associationEntity != null) {
                Set<Reference> associatedEntities = associationEntity.getAssociatedEntities();
                if (NullOrEmpty.isFalse(associatedEntities)) {
                    if (associatedEntities.size() > 1) {
                        // Multiple ip domains map to the same short domain; treat it as an invalid entry.
                        if (CommonUtils.rare(DUP_ASSOC_ENTRY_RARE_PCT)) {
                            logger.error("More than one IPDomain is associated with short domain entity={}, size={}",
                                shortIpGuid, associatedEntities.size());
                        }
                        return cache.invalidDomain;
                    }

                    return associatedEntities.iterator().next().getModelKey();
                } else {
                    logger.error("Associated entity not found for short ip guid {}", shortIpGuid);
                }
            }

            return cache.invalidDomain;
        } catch (Exception e) {
            logger.error("error in getting ip domain for short ip domain {} at ts {}", ipDomain, timeStamp, e);
            throw Throwables.propagate(e);
        }
    }

    public final char getShortIpDomain(int cid, long timeStamp, ModelKey ipDomain) {
        try {
            Cache cache = get(cid);
            if (cache.defaultDomain.equals(ipDomain)) {
                return '\u0001';
            } else if (cache.invalidDomain.equals(ipDomain)) {
                return '\u0002';
            } else {
                Optional<FlowContext> _adminDomain =
                    ConfigStoreUtils.retrieveCanonicalObject(configStore, ipDomain, FlowContext.class, timeStamp);
                FlowContext adminDomain = _adminDomain.orNull();
                if (adminDomain == null || adminDomain.getUniqueIdentity() == null) {
                    return '\u0002';
                }
                return adminDomain.getUniqueIdentity();
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private Cache get(int cid) {
        try {
            return caches.get(cid);
        } catch (Exception e) {
            logger.error("Error in getting ip domian info for cid {}", cid, e);
            throw Throwables.propagate(e);
        }
    }

    public static String getNATEnabledKey() {
        return IS_NAT_ENABLED_KEY;
    }

    private static final class Cache {
        private ModelKey defaultDomain;
        private ModelKey invalidDomain;
        private ModelKey globalNatDomain;
        private final boolean isNatEnabled;

        public Cache(ModelKey defaultDomain, ModelKey invalidDomain, ModelKey globalNatDomain, boolean isNatEnabled) {
            this.defaultDomain = defaultDomain;
            this.invalidDomain = invalidDomain;
            this.globalNatDomain = globalNatDomain;
            this.isNatEnabled = isNatEnabled;
        }

    }
}
