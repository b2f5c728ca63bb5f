/*
 * Resolves source and destination lookup domains for a flow whose context is a layer 3 domain, by
 * finding which domain in that domain's hierarchy holds an endpoint IP entity with numbered
 * network interfaces for each address. getLookupDomain checks the context first: a context that is
 * not a layer 3 domain gets the invalid domain, and an invalid IP domain gets the invalid or the
 * default domain depending on NAT. Otherwise each IP is resolved through a cache keyed by its IP
 * entity guid in the context domain, and the cache's loader runs the recursive getIpLookupDomain
 * walk.
 */
package com.pelvanix.programs.flow.lookup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class FlowDomainBasedLookupDomainFinder implements LookupDomainFinder {

    /**
     * The cache holds at most 100000 guids, and each entry expires 30 * 60 * 1000 = 1800000 ms (30
     * minutes) after it is written.
     */
    private static final int MAX_ENTRIES = 100000;
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000;

    private final ConfigStore configStore;
    private final Layer3DomainHelper l3DomainHelper;
    /**
     * The key is the IP entity guid alone, so cid and ts are not part of it: a later call within
     * the expiry window reuses the domain computed at the earlier ts.
     */
    private Cache<String, ModelKey> eipGuidToLookupDomainCache;

    public FlowDomainBasedLookupDomainFinder(ConfigStore configStore, Layer3DomainHelper l3DomainHelper) {
        this(configStore, l3DomainHelper, CACHE_EXPIRY_IN_MILLS);
    }

    @VisibleForTesting
    public FlowDomainBasedLookupDomainFinder(ConfigStore configStore, Layer3DomainHelper l3DomainHelper, long cacheExpiryInMills) {
        this.configStore = configStore;
        this.l3DomainHelper = l3DomainHelper;
        eipGuidToLookupDomainCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_ENTRIES)
            .expireAfterWrite(cacheExpiryInMills, TimeUnit.MILLISECONDS)
            .build();
    }

    @Override
    public final WorkloadLookupDomain getLookupDomain(int cid, long ts, FlowContextData contextData) throws Exception {
        // The invalid domain is fetched up front because both the non-layer-3 branch and the NAT
        // branch return it.
        ModelKey invalidDomain = l3DomainHelper.getInvalidDomain(cid);
        if (contextData.context.getObjectType() != ObjectType.LAYER3_DOMAIN_VALUE) {
            return new LookupDomainFinder.WorkloadLookupDomain(invalidDomain, invalidDomain);
        }
        ModelKey globalDomain = l3DomainHelper.getDefaultDomain(cid);
        if (l3DomainHelper.isInvalidIpDomain(cid, contextData.context)) {
            if (l3DomainHelper.isNatEnabled(cid)) {
                return new LookupDomainFinder.WorkloadLookupDomain(invalidDomain, invalidDomain);
            } else {
                return new LookupDomainFinder.WorkloadLookupDomain(globalDomain, globalDomain);
            }
        }
        // Each packed int IP becomes a 32-bit prefix endpoint address, which is the form
        // getIPEntityGuid receives both here and in the walk.
        IpAddress srcIpAddress = IpAddress.create(IpAddressUtils.intToIp(contextData.srcIp),
            32, IPAddressType.ENDPOINT);
        IpAddress dstIpAddress = IpAddress.create(IpAddressUtils.intToIp(contextData.dstIp),
            32, IPAddressType.ENDPOINT);
        // On a miss the cache runs the loader and stores its result, and an exception from the
        // loader reaches the caller wrapped by the cache without being stored. Each address starts
        // with its own empty visited set, so cycle detection is separate for each address.
        ModelKey srcLookupDomain = eipGuidToLookupDomainCache.get(
            GuidUtils.getIPEntityGuid(srcIpAddress, contextData.context.getObjectId()),
            () -> getIpLookupDomain(cid, ts, contextData.context, srcIpAddress, Sets.newHashSet()));
        ModelKey dstLookupDomain = eipGuidToLookupDomainCache.get(
            GuidUtils.getIPEntityGuid(dstIpAddress, contextData.context.getObjectId()),
            () -> getIpLookupDomain(cid, ts, contextData.context, dstIpAddress, Sets.newHashSet()));

        return new LookupDomainFinder.WorkloadLookupDomain(srcLookupDomain, dstLookupDomain);
    }

    /**
     * Walks upward from currentDomain and stops at the first match. It returns currentDomain if
     * the address has a numbered EIP there, otherwise the first associated domain that has one,
     * otherwise the result of recursing into the parent. A null domain, a missing Layer3Domain
     * record, a repeat visit or the end of the parent chain yields the default domain. Example:
     * context C has parent P and the IP exists only in P; C and C's associations miss, and the
     * recursion on P returns P.
     */
    private ModelKey getIpLookupDomain(int cid, long ts, ModelKey currentDomain, IpAddress ipAddress,
                                       Set<ModelKey> visitedDomains) throws Exception {
        if (currentDomain == null) {
            return l3DomainHelper.getDefaultDomain(cid);
        }

        // Cycle guard: reaching a domain a second time stops the walk and returns the default
        // domain.
        if (visitedDomains.contains(currentDomain)) {
            return l3DomainHelper.getDefaultDomain(cid);
        }
        visitedDomains.add(currentDomain);
        EndpointIPEntity srcEip = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
            configStore,
            GuidUtils.getIPEntityGuid(ipAddress, currentDomain.getObjectId()),
            EndpointIPEntity.ENTITY_TYPE, EndpointIPEntity.class, ts).orNull();
        // An EIP with no numbered network interfaces counts as not found, so the walk goes on.
        if (srcEip != null && NullOrEmpty.isFalse(srcEip.getNumberedNetworkInterfaces())) {
            return currentDomain;
        }
        Layer3Domain l3 = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, currentDomain,
            Layer3Domain.class, ts).get();

        if (l3 == null) {
            return l3DomainHelper.getDefaultDomain(cid);
        }

        IdAssociationEntity associationEntity = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
            configStore,
            GuidUtils.getAssociatedEntityGuidForFlowContext(l3.getObjectGuid()),
            IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class, ts).orNull();
        // Associated domains are tried in stored order with nulls removed, and the first hit wins.
        if (associationEntity != null && NullOrEmpty.isFalse(associationEntity.getAssociatedEntities())) {
            for (Reference r :
                CommonUtils.removeNulls(associationEntity.getAssociatedEntities())) {
                // Associated domains are marked visited. If the parent walk later reaches one of
                // them, it returns the default domain without another lookup.
                visitedDomains.add(r.getModelKey());
                EndpointIPEntity eip = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                    configStore,
                    GuidUtils.getIPEntityGuid(ipAddress, r.getModelKey().getObjectId()),
                    EndpointIPEntity.ENTITY_TYPE, EndpointIPEntity.class, ts).orNull();
                if (eip != null && NullOrEmpty.isFalse(eip.getNumberedNetworkInterfaces())) {
                    return r.getModelKey();
                }
            }
        }

        // Each level of recursion costs three config store reads, plus one read per associated
        // domain.
        if (l3.getParentDomain() != null) {
            return getIpLookupDomain(cid,
                ts,
                l3.getParentDomain().getModelKey(),
                ipAddress,
                visitedDomains);
        }
        return l3DomainHelper.getDefaultDomain(cid);
    }
}
