/*
 * Resolves which IP domain (layer-3 domain) a network interface belongs to and finds the endpoint
 * IP entities for the interface's addresses. getIpDomainForNic reads the interface through the
 * session and takes the first match from three routes: an AWS interface uses its VPC, other
 * interfaces use their layer-2 network's domain through a cache, and the default domain is the
 * fallback whenever data is missing. getIpEntitiesForNic calls it once, then builds each address's
 * entity guid from that domain's object id. Both methods log failures and rethrow them as
 * unchecked exceptions.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DomainUtils {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private final IReadSession session;
    private final SessionUtils sessionUtils;
    private final ModelKey defaultL3ModelKey;
    /**
     * Maps a layer-2 network key to its layer-3 domain key. Optional.absent stands for "no domain"
     * because a Guava loader cannot return null. Entries have no time expiry, only a 1000-entry
     * size limit, so a layer-2 network whose domain changes keeps its old cached answer until it
     * is evicted.
     */
    private final LoadingCache<ModelKey, Optional<ModelKey>> l2L3cache;

    public DomainUtils(int customerId, IReadSession session) {
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        // Computed once per instance and returned by every path in getIpDomainForNic that cannot
        // find a domain.
        this.defaultL3ModelKey = sessionUtils.getOrCreateModelKey(customerId, Layer3Domain.DEFAULT_DOMAIN, ObjectType.LAYER3_DOMAIN);

        this.l2L3cache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build(new CacheLoader<ModelKey, Optional<ModelKey>>() {
                    public Optional<ModelKey> load(final ModelKey l2Mk) throws Exception {
                        Layer2Network l2 = session.<Layer2Network>get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (l2 == null) {
                            return Optional.absent();
                        } else if (l2.getExtendedL3Domain() != null) {
                            return Optional.fromNullable(l2.getExtendedL3Domain().getModelKey());
                        } else if (l2.getLayer3Domain() != null) {
                            return Optional.fromNullable(l2.getLayer3Domain().getModelKey());
                        }
                        return Optional.absent();
                    }
                });
    }

    public final ModelKey getIpDomainForNic(ModelKey nicMk) {
        try {
            if (nicMk == null) {
                return defaultL3ModelKey;
            }
            NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(nicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nic == null) {
                return defaultL3ModelKey;
            }
            int nicOT = nicMk.getObjectType();
            // AWS interface: the domain is derived from its VPC
            if (nicOT == ObjectType.AWS_INTERFACE_VALUE) {
                AwsInterface awsVnic = (AwsInterface) nic;
                if (awsVnic.getVpc() != null) {
                    AWSVPC vpc = session.<AWSVPC>get(awsVnic.getVpc().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    // If the VPC reference, the VPC itself or its vendor id is missing, the AWS
                    // branch is skipped and the interface falls through to the layer-2 lookup
                    // below.
                    if (vpc != null && NullOrEmpty.isFalse(vpc.getVendorId())) {
                        String vpcAccountId = AWSUtils.getVpcAccountId(session, vpc);
                        if (Strings.isNullOrEmpty(vpcAccountId)) {
                            logger.error("Could not fetch account id for AWS Vpc {}, returning default model key", vpc.getModelKey());
                            return defaultL3ModelKey;
                        }
                        // The guid is built from the account id and the VPC vendor id, so every
                        // interface in the same VPC and account maps to the same AWS flow context
                        // key.
                        return sessionUtils.getOrCreateModelKey(nicMk.getCustomerId(), GuidUtils.getAwsFlowContextGuid(vpcAccountId, vpc.getVendorId()),
                                ObjectType.AWS_FLOW_CONTEXT);
                    }
                }
            }
            if (nic.getLayer2Network() == null) {
                return defaultL3ModelKey;
            }
            // On a cache miss the loader reads the layer-2 network. An absent result becomes the
            // default domain key.
            return l2L3cache.get(nic.getLayer2Network().getModelKey()).or(defaultL3ModelKey);
        } catch (Exception e) {
            logger.error("Error in getting ip domian for nic {}", nicMk, e);
            // Exceptions, including those raised by the cache loader, are logged and rethrown
            // unchecked, so callers never receive a null domain.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return a map of guid to model keys
     */
    public final Map<String, ModelKey> getIpEntitiesForNic(ModelKey nicMk) {
        Map<String, ModelKey> eipGuidMks = new HashMap<>();
        try {
            NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(nicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A missing interface or an empty address list gives an empty map rather than an
            // error.
            if (nic == null || NullOrEmpty.isTrue(nic.getIPv4Addresses())) {
                return eipGuidMks;
            }
            int cid = nicMk.getCustomerId();
            // The domain is resolved once for all addresses. This reads the interface through the
            // session a second time.
            ModelKey ipDomain = getIpDomainForNic(nicMk);
            for (IpV4Address ip : CommonUtils.removeNulls(nic.getIPv4Addresses())) {
                if (NullOrEmpty.isTrue(ip.getIpAddress())) {
                    continue;
                }
                // The guid combines the address with the domain's object id, so the same IP in two
                // domains gives different entities. Blank addresses and guids with no stored
                // entity are left out of the map.
                String eipGuid = GuidUtils.getIPEntityGuid(ip, ipDomain.getObjectId());
                EndpointIPEntity eip = sessionUtils.<EndpointIPEntity>get(cid, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (eip != null) {
                    eipGuidMks.put(eipGuid, eip.getModelKey());
                }
            }
            return eipGuidMks;
        } catch (Exception e) {
            logger.error("error in getting ip entities for nic {}", nicMk, e);
            throw new RuntimeException(e);
        }
    }
}
