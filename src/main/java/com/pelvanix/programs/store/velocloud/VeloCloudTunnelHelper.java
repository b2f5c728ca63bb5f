/*
 * Turns a VeloCloud tunnel tuple key, made of link UUID bytes and an integer destination IP, into
 * a stored VELOCLOUD_TUNNEL denormalized entity, or deletes that entity. Both paths parse the key
 * and derive the guid from the hex UUID and the IP text, so one pair maps to one entity. Creation
 * resolves the source link through the internal-id association. It resolves the destination
 * through the link IP association, or else through the gateway IP association. It then fills in
 * references and a "src->dst" name, and writes only when the result differs from what the config
 * store holds at session init time.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.VeloCloudTunnelTupleInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VeloCloudLinkDO;
import com.pelvanix.model.denormalized.VeloCloudTunnelDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VeloCloudTunnelHelper {

    /**
     * Tunnel name is the source name, then "->", then the destination name.
     */
    private static final String TUNNEL_NAME_FORMAT = "%s->%s";
    /**
     * Used by getEdgeLinkName to put the edge name in brackets before the link name.
     */
    private static final String EDGE_LINK_NAME_FORMAT = "[%s]-%s";
    @VisibleForTesting
    static final String SINGLE_ENTITY_NAME_FORMAT = "[%s]";

    private final int cid;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final ConfigStore configStore;
    /**
     * Association lookup used by getIdAssociationMK, built on the same session as sessionUtils and
     * configStore.
     */
    private final EntityAssociationService.EntityMap entityMap;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    VeloCloudTunnelHelper(int cid, ISession session) {
        this.cid = cid;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.configStore = session.getConfigStore();
        entityMap = new EntityAssociationService.EntityMap(session);
    }

    final void createTunnelEntity(VeloCloudTunnelTupleInfo.Key key) throws Exception {
        KeyData keyData = parseKey(key);
        logger.info("Processing tunnel Key with linkUUID: {}, dstIP: {} for cid: {}",
                keyData.linkUUID, keyData.dstIP, cid);

        String vcTunnelGuid = GuidUtils.getVeloCloudTunnelGuid(keyData.linkUUID, keyData.dstIP);
        // Allocates the tunnel object id for the guid or returns the existing one. Only the left
        // element, the id, is read, and a null pair or null id ends the call with nothing stored.
        @SuppressWarnings("unchecked")
        Pair<Long, Boolean> vcTunnelOid = (Pair<Long, Boolean>)configStore.getOrCreateObjectIdWithStatus(cid,
                vcTunnelGuid).get();
        if (vcTunnelOid == null || vcTunnelOid.getLeft() == null) {
            logger.error("Failed to get or create velocloud tunnel objectId for customerId: {} vcTunnelGuid: {}",
                    cid, vcTunnelGuid);
            return;
        }

        // Create VeloCloudTunnelDO
        ModelKey vcTunnelMk = ModelKey.create(cid, ObjectType.VELOCLOUD_TUNNEL.getNumber(), vcTunnelOid.getLeft());
        // Fields are set below only when found; anything unresolved stays unset, which also feeds
        // into the equals check against the stored copy.
        VeloCloudTunnelDO.Builder vcTunnelBuilder = VeloCloudTunnelDO.newBuilder().setModelKey(vcTunnelMk.getKey());
        // Default source name is the bracketed hex UUID, replaced only by a non-empty link name.
        String srcName = String.format(SINGLE_ENTITY_NAME_FORMAT, keyData.linkUUID);
        // A missing association leaves the source with its default name. A failure reading the
        // link stores nothing, so the stored tunnel keeps its link references.
        ModelKey srcLinkMk = getIdAssociationMK(com.pelvanix.common.utils.CommonUtils.uuidToString(keyData.linkUUID),
                ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY);
        if (srcLinkMk != null) {
            LinkData linkData = getLinkData(srcLinkMk);
            if (linkData == null) {
                return;
            } else {
                vcTunnelBuilder.setSrcLink(linkData.linkRefDO);
                if (linkData.edgeRefDO != null) {
                    vcTunnelBuilder.setSrcEdge(linkData.edgeRefDO);
                } else {
                    logger.info("No edge ref found linkUUID: {}", keyData.linkUUID);
                }
                if (linkData.enterpriseRefDO != null) {
                    vcTunnelBuilder.setEnterprise(linkData.enterpriseRefDO);
                } else {
                    logger.info("No enterpriseRef for linkUUID: {}", keyData.linkUUID);
                }
                // A link without a denorm comes back with a null name, so the default name is
                // kept.
                srcName = NullOrEmpty.isFalse(linkData.name) ? linkData.name : srcName;
                if (linkData.isp != null){
                    vcTunnelBuilder.setSrcLinkIspRef(linkData.isp);
                } else {
                    logger.info("No ISP found linkUUID: {}", keyData.linkUUID);
                }
            }
        } else {
            logger.info("No ID Associated link for linkUUID: {}", keyData.linkUUID);
        }

        String dstName = String.format(SINGLE_ENTITY_NAME_FORMAT, keyData.dstIP);
        ModelKey dstLinkMk = getIdAssociationMK(keyData.dstIP, ObjectType.VELOCLOUD_LINK_IP_ASSOCIATION_ENTITY);
        if (dstLinkMk != null) {
            LinkData linkData = getLinkData(dstLinkMk);
            if (linkData == null) {
                return;
            } else {
                // A destination resolved as a link is typed as an edge even when that link carries
                // no edge reference.
                vcTunnelBuilder.setDstLink(linkData.linkRefDO).
                        setDstType(VeloCloudTunnelDO.DestinationType.DESTINATION_TYPE_EDGE);
                if (linkData.edgeRefDO != null) {
                    vcTunnelBuilder.setDstEntity(linkData.edgeRefDO);
                } else {
                    logger.info("No edge ref found linkMk: {}", dstLinkMk);
                }
                // Link names are used bare, unlike gateway names below, which are wrapped in
                // brackets.
                dstName = NullOrEmpty.isFalse(linkData.name) ? linkData.name : dstName;
                if (linkData.isp != null){
                    vcTunnelBuilder.setDstLinkIspRef(linkData.isp);
                } else {
                    logger.info("No ISP found linkMk: {}", dstLinkMk);
                }
            }
        } else {
            logger.info("No ID Associated link for dstIP: {}", keyData.dstIP);
            // The gateway lookup runs only when no link is associated with the destination IP.
            ModelKey dstGatewayMk = getIdAssociationMK(keyData.dstIP,
                    ObjectType.VELOCLOUD_GATEWAY_IP_ASSOCIATION_ENTITY);
            if (dstGatewayMk != null) {
                // Unlike getLinkData, a failure in this read is not caught and propagates out of
                // createTunnelEntity.
                String gwName = session.retrieve(dstGatewayMk, BaseCoreEntity.PropertyName._name.name()).get();
                vcTunnelBuilder.setDstEntity(getReferenceDO(dstGatewayMk, gwName))
                        .setDstType(VeloCloudTunnelDO.DestinationType.DESTINATION_TYPE_GATEWAY);
                // Example: gateway "gw1" and source link "WAN" give "WAN->[gw1]"; with no
                // associations at all the name is "[<hex uuid>]->[<ip>]".
                dstName = NullOrEmpty.isFalse(gwName) ? String.format(SINGLE_ENTITY_NAME_FORMAT, gwName) : dstName;
            } else {
                logger.info("No ID Associated gateway for dstIP: {}", keyData.dstIP);
            }
        }
        String tunnelName = getVcTunnelName(srcName, dstName);
        vcTunnelBuilder.setName(tunnelName);
        vcTunnelBuilder.addSearchTags(tunnelName);
        VeloCloudTunnelDO vcTunnelDO = vcTunnelBuilder.build();
        // Reads the stored tunnel at session init time; protobuf equals compares every field, so
        // an unchanged tunnel causes no write.
        VeloCloudTunnelDO existing = ConfigStoreUtils.<VeloCloudTunnelDO>retrieveDenormObjectAsync(configStore, vcTunnelMk,
                VeloCloudTunnelDO.newBuilder(), session.getSessionInitTime()).get();
        if (!vcTunnelDO.equals(existing)) {
            // The name flag is true only for a new tunnel or a changed name.
            boolean storeName = (existing == null || !existing.getName().equals(vcTunnelDO.getName()));
            ConfigStoreUtils.storeDenormObject(configStore, vcTunnelMk, vcTunnelDO,
                    BaseCoreEntity.PropertyName._denorm.name(), session.getSessionInitTime(), storeName);
        }
    }

    /**
     * Uses the same guid derivation as createTunnelEntity, so it finds the same entity. An invalid
     * key or a store failure is logged and rethrown, and an unknown guid is a no-op.
     */
    final void deleteTunnelEntity(VeloCloudTunnelTupleInfo.Key key) throws Exception {
        try {
            KeyData keyData = parseKey(key);
            String vcTunnelGuid = GuidUtils.getVeloCloudTunnelGuid(keyData.linkUUID, keyData.dstIP);
            // Only looks up an existing key for the guid and does not allocate one, unlike the
            // create path.
            ModelKey vcTunnelMk = sessionUtils.getModelKey(cid, vcTunnelGuid, ObjectType.VELOCLOUD_TUNNEL);
            if (vcTunnelMk == null) {
                logger.info("VeloCloudTunnel model key not found for guid {} and customer {}", vcTunnelGuid, cid);
                return;
            }
            ConfigStoreUtils.delete(cid, configStore, vcTunnelMk, BaseCoreEntity.PropertyName._denorm.name(),
                    session.getSessionInitTime(), true);
        } catch (Exception e) {
            logger.error("Error in deleting device interface service for key {}", key, e);
            throw e;
        }
    }

    /**
     * Reads the link's name and denorm at session init time. A missing denorm still yields a
     * LinkData with the link reference, which carries the retrieved name, but with null edge,
     * enterprise, name and ISP. Any exception yields null, which makes createTunnelEntity return
     * without storing.
     */
    @Nullable
    private LinkData getLinkData(@Nonnull ModelKey linkMk) {
        // Get Link
        try {
            String linkName = session.retrieve(linkMk, BaseCoreEntity.PropertyName._name.name()).get();
            VeloCloudLinkDO linkDO = ConfigStoreUtils.<VeloCloudLinkDO>retrieveDenormObjectAsync(configStore, linkMk,
                    VeloCloudLinkDO.newBuilder(), session.getSessionInitTime()).get();
            if (linkDO != null) {
                ReferenceDO isp = null;
                if (linkDO.hasIspRef()){
                    isp = linkDO.getIspRef();
                }
                ReferenceDO edgeRefDO = null;
                ReferenceDO enterpriseRefDO = null;
                if (linkDO.hasEdge()) {
                    edgeRefDO = linkDO.getEdge();
                } else {
                    logger.info("Edge is not set for linkMk: {}", linkMk);
                }
                if (linkDO.hasEnterprise()) {
                    enterpriseRefDO = linkDO.getEnterprise();
                } else {
                    logger.info("Enterprise is not set for linkMk: {}", linkMk);
                }
                return new LinkData(getReferenceDO(linkMk, linkName), edgeRefDO, enterpriseRefDO, linkName, isp);
            }
            return new LinkData(getReferenceDO(linkMk, linkName), null, null, null, null);
        } catch (Exception e) {
            logger.warn("Failed to get link data for linkMk: {}", linkMk, e);
            return null;
        }
    }

    /**
     * What one link contributes to a tunnel: linkRefDO is set on both non-null return paths of
     * getLinkData, while the other fields may be null.
     */
    private static final class LinkData {

        private final ReferenceDO linkRefDO;
        private final ReferenceDO edgeRefDO;
        private final ReferenceDO enterpriseRefDO;
        private final String name;
        private final ReferenceDO isp;

        LinkData(ReferenceDO linkRefDO, ReferenceDO edgeRefDO, ReferenceDO enterpriseRefDO, String name,
                 ReferenceDO isp) {
            this.linkRefDO = linkRefDO;
            this.edgeRefDO = edgeRefDO;
            this.enterpriseRefDO = enterpriseRefDO;
            this.name = name;
            this.isp = isp;
        }
    }

    /**
     * Returns the model key of the first associated entity in the collection's iteration order. It
     * returns null when there is no association, the set is empty, or the lookup throws, and
     * callers treat all three as not found.
     */
    @Nullable
    private ModelKey getIdAssociationMK(@Nonnull String uuid, @Nonnull ObjectType associationEntityOT) {
        try {
            IdAssociationEntity idAssociationEntity = entityMap.get(cid,
                    "VELOCLOUD_TUNNEL_ID_ASSOCIATION", uuid, associationEntityOT);
            if (idAssociationEntity == null || NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
                logger.info("No VeloCloud tunnel ID association found for UUID: {} for OT: {}", uuid,
                        associationEntityOT);
                return null;
            }
            return idAssociationEntity.getAssociatedEntities().iterator().next().getModelKey();
        } catch (Exception e) {
            logger.warn("Failed to get vcTunnel Id association entity for uuid: {}", uuid, e);
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException for a null key or one missing either field. Otherwise the
     * UUID bytes become a hex string and the destination int becomes IP text through
     * IpAddressUtils.
     */
    private KeyData parseKey(VeloCloudTunnelTupleInfo.Key key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException(
                    String.format("Incorrect Velocloud tunnel key: %s for cid: %s", key, cid));
        }
        return new KeyData(
                ByteUtils.bytesToHex(key.getLinkUUID().toByteArray()),
                IpAddressUtils.intToIp(key.getDestIp()));
    }

    private static boolean validateKey(VeloCloudTunnelTupleInfo.Key key) {
        return null != key && key.hasLinkUUID() && key.hasDestIp();
    }

    @VisibleForTesting
    static String getVcTunnelName(String src, String dst) {
        return String.format(TUNNEL_NAME_FORMAT, src, dst);
    }

    /**
     * Falls back to whichever name is non-empty. Example: "E1" and "L1" give "[E1]-L1". An empty
     * link name returns edgeName unchanged, even if that is also null or empty.
     */
    @Nullable
    @VisibleForTesting
    static String getEdgeLinkName(@Nullable String edgeName, @Nullable String linkName) {
        if (NullOrEmpty.isTrue(linkName)) {
            return edgeName;
        }
        if (NullOrEmpty.isTrue(edgeName)) {
            return linkName;
        }
        return String.format(EDGE_LINK_NAME_FORMAT, edgeName, linkName);
    }

    /**
     * The name is set only when non-empty, so a null or empty name leaves the reference with just
     * its model key.
     */
    private static ReferenceDO getReferenceDO(ModelKey mk, @Nullable String defaultName) {
        ReferenceDO.Builder refDO = ReferenceDO.newBuilder().setModelKey(mk.getKey());
        if (NullOrEmpty.isFalse(defaultName)) {
            refDO.setName(defaultName);
        }
        return refDO.build();
    }

    /**
     * Parsed key holding the hex link UUID and the destination IP text; both feed the guid and the
     * default names.
     */
    private static final class KeyData {
        private final String linkUUID;
        private final String dstIP;

        private KeyData(String linkUUID, String dstIP) {
            this.linkUUID = linkUUID;
            this.dstIP = dstIP;
        }
    }
}
