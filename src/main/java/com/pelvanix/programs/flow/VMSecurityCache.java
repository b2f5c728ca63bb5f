/*
 * Holds a process-wide cache from VM model keys to their security-tag association entity, loaded
 * on demand from the config store. getInstance builds the single instance lazily, with
 * double-checked locking. The ConfigStore passed by the first caller is captured by the loader,
 * and the ones passed later are ignored. destroy drops the instance, so the next getInstance call
 * builds a new, empty cache.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.SecurityTagAssociationData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.TimeUnit;

public class VMSecurityCache {
    /**
     * Entries expire 1,800,000 ms (30 minutes) after being written, and at most 60,000 VMs are
     * held.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000;
    private static final long MAX_SIZE = 60_000;
    private static VMSecurityCache instance = null;

    private final LoadingCache<ModelKey, Optional<IdAssociationEntity>> stDataByVm;


    public static VMSecurityCache getInstance(final ConfigStore configStore) {
        if (instance == null) {
            synchronized (VMSecurityCache.class) {
                if (instance == null) {
                    instance = new VMSecurityCache(configStore, CACHE_EXPIRY_IN_MILLS);
                }
            }
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    private VMSecurityCache(final ConfigStore configStore, final int cacheExpiryInMillis) {
        this.stDataByVm = CacheBuilder.newBuilder().maximumSize(MAX_SIZE)
                .expireAfterWrite((long) cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ModelKey, Optional<IdAssociationEntity>>() {
                    @Override
                    public Optional<IdAssociationEntity> load(final ModelKey vm) throws Exception {
                        IdAssociationEntity sgTagDataAssociateEntity = (IdAssociationEntity) ConfigStoreUtils.retrieveCanonicalObjectByGuid(vm.getCustomerId(), configStore, VirtualMachineDataHelper.getVMSecurityTagDataGuid(vm.getKey()), SecurityTagAssociationData.ENTITY_TYPE, IdAssociationEntity.class, Clock.instance().getCurrentTimeMillis()).orNull();
                        // A missing entity, or one with no associated entities, is cached as
                        // absent. Repeat lookups for that VM then skip the config store until the
                        // entry expires.
                        return sgTagDataAssociateEntity != null && !NullOrEmpty.isTrue(sgTagDataAssociateEntity.getAssociatedEntities()) ? Optional.of(sgTagDataAssociateEntity) : Optional.absent();
                    }
                });
    }

    final IdAssociationEntity getSecurityTagAssociationEntity(ModelKey vm) throws Exception {
        // Absent becomes null for callers; an exception thrown by the loader comes out of get and
        // nothing is cached for that VM.
        return stDataByVm.get(vm).orNull();
    }
}
