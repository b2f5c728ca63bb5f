/*
 * Builds and removes denormalized link-application records, each pairing one SD-WAN link with one
 * application for a single customer. A flow key carries the link UUID bytes and a numeric app id,
 * and parseKey turns both into strings from which the record's GUID and object id are derived.
 * Creation finds the link's model key through the tunnel id association map and reads the link's
 * name and denorm for edge, enterprise and ISP references. It then resolves the application as a
 * destination service under the enterprise's manager, names the record "src->dst", and stores it
 * only when it differs from the stored copy. Both creation and deletion return an analytics intent
 * message when an enterprise is known.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.SDWANLinkAppData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VeloCloudLinkApplicationDO;
import com.pelvanix.model.denormalized.VeloCloudLinkDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.analytics.AnalyticsOperation;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeloCloudLinkApplicationHelper {
    /**
     * Joins source and destination names, for example "wan1" and "[42]" give "wan1->[42]".
     */
    private static final String LINK_APP_NAME_FORMAT = "%s->%s";
    /**
     * Joins an edge name and a link name, for example edge "e1" and link "wan" give "[e1]-wan".
     */
    private static final String EDGE_LINK_NAME_FORMAT   = "[%s]-%s";
    /**
     * Wraps a bare id in brackets, for example app id 42 becomes "[42]". This is the fallback name
     * when no stored name is found.
     */
    @VisibleForTesting
    static final String SINGLE_ENTITY_NAME_FORMAT = "[%s]";

    private final int cid;
    private final ISession session;
    private final SessionUtils sessionUtils;
    /**
     * Supplies the SD-WAN id of a manager model key, which is part of the application's
     * destination-service GUID.
     */
    private SDWanFlowHelperCache sdWanHelper;
    private final ConfigStore configStore;
    /**
     * Association map used to find a link's model key from its UUID string.
     */
    private final EntityAssociationService.EntityMap entityMap;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Every helper is bound to the one session, so all reads and writes of this instance use that
     * session's init time.
     */
    VeloCloudLinkApplicationHelper(int cid, ISession session, SDWanFlowHelperCache sdwanHelper) {
        this.cid = cid;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.configStore = session.getConfigStore();
        this.entityMap = new EntityAssociationService.EntityMap(session);
        this.sdWanHelper = sdwanHelper;
    }

    /**
     * Throws IllegalArgumentException when the key lacks a link UUID or app id. Returns an empty
     * list without storing anything when no object id can be obtained or when reading the link
     * data fails. Otherwise it stores the record if it changed and returns at most one intent
     * message.
     */
    final List<SelfDescribingMessageDO> createLinkAppEntity(SDWANLinkAppData.Key key) throws Exception {
        final List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        final KeyData keyData = parseKey(key);
        logger.info("Processing linkApplication Key with linkUUID: {}, appID: {} for cid: {}", keyData.linkUUID, keyData.appID, cid);

        final String linkAppGuid = GuidUtils.getVeloCloudLinkAppGuid(keyData.linkUUID, keyData.appID);
        // Only the object id on the left of the pair is used. A null pair or null id leaves
        // nothing to key the record by, so the method returns early.
        final Pair<Long, Boolean> linkAppOid = configStore.getOrCreateObjectIdWithStatus(cid, linkAppGuid).get();
        if (null == linkAppOid || null == linkAppOid.getLeft()) {
            logger.error("Failed to get or create velocloud linkApplication objectId for customerId: {} linkAppGuid: {}", cid, linkAppGuid);
            return sdms;
        }

        final ModelKey linkAppMk = ModelKey.create(cid, ObjectType.VELOCLOUD_LINK_APPLICATION.getNumber(), linkAppOid.getLeft());
        final VeloCloudLinkApplicationDO.Builder linkAppBuilder = VeloCloudLinkApplicationDO.newBuilder().setModelKey(linkAppMk.getKey());

        // Bracketed defaults that are replaced below when a stored link or application name is
        // found.
        String srcName = String.format(SINGLE_ENTITY_NAME_FORMAT, keyData.linkUUID);
        String dstName = String.format(SINGLE_ENTITY_NAME_FORMAT, keyData.appID);

        // The hex link UUID is converted by CommonUtils.uuidToString and then looked up in the
        // association map. With no association, the record is still stored under the bracketed
        // default names.
        final ModelKey linkMk = getIdAssociationMK(com.pelvanix.common.utils.CommonUtils.uuidToString(keyData.linkUUID), ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY);
        if (null != linkMk) {
            final LinkData linkData = getLinkData(linkMk);
            if (null == linkData) {
                // A failed link read ends processing with nothing stored. This differs from a
                // missing association, which still stores a record.
                return sdms;
            } else {
                linkAppBuilder.setLink(linkData.linkRefDO);

                if (null != linkData.edgeRefDO) {
                    linkAppBuilder.setEdge(linkData.edgeRefDO);
                } else {
                    logger.info("No edgeRef for linkUUID: {}", keyData.linkUUID);
                }

                if (null != linkData.enterpriseRefDO) {
                    linkAppBuilder.setEnterprise(linkData.enterpriseRefDO);
                } else {
                    logger.info("No enterpriseRef for linkUUID: {}", keyData.linkUUID);
                }

                if (null != linkData.ispRefDO) {
                    linkAppBuilder.setIspRef(linkData.ispRefDO);
                } else {
                    logger.info("No ISP is set for linkUUID: {}", keyData.linkUUID);
                }

                // A found link name replaces the source unbracketed, while a found application
                // name stays bracketed. For example, link "wan1" and app "web" give "wan1->[web]".
                srcName = NullOrEmpty.isFalse(linkData.name) ? linkData.name : srcName;

                // The application can only be resolved through the enterprise, so a link without
                // an enterprise leaves the application unset.
                final ReferenceDO applicationRefDO = getApplicationRefDO(keyData.appID, linkData.enterpriseRefDO);
                if (null != applicationRefDO) {
                    linkAppBuilder.setSdwanApplication(applicationRefDO);
                    dstName = NullOrEmpty.isFalse(applicationRefDO.getName()) ? String.format(SINGLE_ENTITY_NAME_FORMAT, applicationRefDO.getName()) : dstName;
                }

                ModelKey enterpriseMk = (linkData.enterpriseRefDO == null) ? null : ModelKey.create(linkData.enterpriseRefDO.getModelKey());
                if (null != enterpriseMk) {
                    // The intent is emitted only when the link has an enterprise. It carries the
                    // record key, the enterprise key and the link's model key.
                    sdms.add(VeloCloudUtils.generateSdmsForHandlingIntent(session.getSessionInitTime(), this.getClass().getName(),
                            linkAppMk, enterpriseMk, linkMk.getKey(), AnalyticsOperation.ADDITION));
                } else {
                    logger.info("EnterpriseMk is null for link: {}", linkMk);
                }

            }
        } else {
            logger.info("No ID Associated link for linkUUID: {}", keyData.linkUUID);
        }

        logger.info("srcName: {}, dstName: {}", srcName, dstName);
        final String linkAppName = getLinkAppName(srcName, dstName);
        linkAppBuilder.setName(linkAppName);
        linkAppBuilder.addSearchTags(linkAppName);

        final VeloCloudLinkApplicationDO linkAppDO = linkAppBuilder.build();
        // The stored copy is read at the session time and compared whole, so an unchanged record
        // causes no write.
        final VeloCloudLinkApplicationDO existing = ConfigStoreUtils.<VeloCloudLinkApplicationDO>retrieveDenormObjectAsync(configStore, linkAppMk, VeloCloudLinkApplicationDO.newBuilder(), session.getSessionInitTime()).get();
        if (!linkAppDO.equals(existing)) {
            // The flag passed to storeDenormObject is true only for a new record or one whose name
            // changed.
            boolean storeName = (null == existing || !existing.getName().equals(linkAppDO.getName()));

            ConfigStoreUtils.storeDenormObject(configStore, linkAppMk, linkAppDO, BaseCoreEntity.PropertyName._denorm.name(), session.getSessionInitTime(), storeName);
        }
        return sdms;
    }

    /**
     * Never throws: any failure, including an invalid key, is logged and whatever intent list has
     * been built is returned. A record that was never created yields an empty list.
     */
    final List<SelfDescribingMessageDO> deleteLinkAppEntity(SDWANLinkAppData.Key key) {
        final List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        try {
            final KeyData keyData = parseKey(key);
            final String linkAppGuid = GuidUtils.getVeloCloudLinkAppGuid(keyData.linkUUID, keyData.appID);
            final ModelKey linkAppMk = sessionUtils.getModelKey(cid, linkAppGuid, ObjectType.VELOCLOUD_LINK_APPLICATION);
            if (null == linkAppMk) {
                logger.info("Velocloud linkApplication model key not found for guid {} and customer {}", linkAppGuid, cid);
                return sdms;
            }

            // The denorm is read before deletion because its enterprise and link references are
            // still needed for the intent afterwards.
            final VeloCloudLinkApplicationDO linkAppDO = (VeloCloudLinkApplicationDO) sessionUtils.getDenorm(linkAppMk, VeloCloudLinkApplicationDO.newBuilder());

            ConfigStoreUtils.delete(cid, configStore, linkAppMk, BaseCoreEntity.PropertyName._denorm.name(), session.getSessionInitTime(), true);

            if (null != linkAppDO && linkAppDO.hasEnterprise()) {
                // The deletion intent is stamped one time unit before the session init time and
                // reuses the references read from the deleted record.
                sdms.add(VeloCloudUtils.generateSdmsForHandlingIntent(session.getSessionInitTime() - 1, this.getClass().getName(),
                        linkAppMk, ModelKey.create(linkAppDO.getEnterprise().getModelKey()), linkAppDO.getLink().getModelKey(),
                        AnalyticsOperation.DELETION));
            } else {
                logger.info("Unable to fetch enterprise for link application: {}", linkAppMk);
            }
        } catch (Exception e) {
            logger.error("Error in deleting device interface service for key {}", key, e);
        }
        return sdms;
    }

    @Nullable
    private ReferenceDO getApplicationRefDO(String appID, @Nullable ReferenceDO enterpriseRefDO) throws Exception {
        if (NullOrEmpty.isTrue(appID) || null == enterpriseRefDO) {
            return null;
        }

        final BaseDataEntity enterpriseEntity = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, new ModelKey(enterpriseRefDO.getModelKey()),
                BaseDataEntity.class, session.getSessionInitTime()).get();
        if (null == enterpriseEntity || null == enterpriseEntity.getManager()) {
            return null;
        }
        String mgrId = sdWanHelper.getSdwanId(enterpriseEntity.getManager().getModelKey());
        final Reference dstSvcRef = sessionUtils.createRef(cid, GuidUtils.getVeloCloudEntityGuid(
                VeloCloudUtils.getEnterpriseEntityId(enterpriseEntity.getVendorId(), appID),
                mgrId,
                ObjectType.VELOCLOUD_DESTINATION_SERVICE),
                ObjectType.VELOCLOUD_DESTINATION_SERVICE);
        final ModelKey appMk = dstSvcRef.getModelKey();
        String appName = session.retrieve(appMk, BaseCoreEntity.PropertyName._name.name()).get();
        return getReferenceDO(appMk, appName);
    }

    @Nullable
    private LinkData getLinkData(@Nonnull ModelKey linkMk) {
        try {
            final String linkName = session.retrieve(linkMk, BaseCoreEntity.PropertyName._name.name()).get();
            final VeloCloudLinkDO linkDO = ConfigStoreUtils.<VeloCloudLinkDO>retrieveDenormObjectAsync(configStore, linkMk, VeloCloudLinkDO.newBuilder(),
                    session.getSessionInitTime()).get();
            ReferenceDO ispRef = null;
            if (null != linkDO && linkDO.hasIspRef()) {
                ispRef = linkDO.getIspRef();
            }
            ReferenceDO edgeRefDO = null, enterpriseRefDO = null;
            if (null != linkDO) {
                edgeRefDO = linkDO.hasEdge() ? linkDO.getEdge() : null;
                enterpriseRefDO = linkDO.hasEnterprise() ? linkDO.getEnterprise() : null;
            } else {
                logger.info("No link denorm object for linkMk: {}", linkMk);
            }
            return new LinkData(getReferenceDO(linkMk, linkName), edgeRefDO, enterpriseRefDO, ispRef, linkName);
        } catch (Exception e) {
            logger.warn("Failed to get link data for linkMk: {}", linkMk, e);
        }
        return null;
    }

    /**
     * Holder for what createLinkAppEntity needs from a link. linkRefDO is always set, while every
     * other field may be null.
     */
    private static final class LinkData {
        private final ReferenceDO linkRefDO;
        private final ReferenceDO edgeRefDO;
        private final ReferenceDO enterpriseRefDO;
        private final ReferenceDO ispRefDO;
        private final String name;

        LinkData(ReferenceDO linkRefDO, ReferenceDO edgeRefDO, ReferenceDO enterpriseRefDO, ReferenceDO ispRefDO, String name) {
            this.linkRefDO = linkRefDO;
            this.edgeRefDO = edgeRefDO;
            this.enterpriseRefDO = enterpriseRefDO;
            this.ispRefDO = ispRefDO;
            this.name = name;
        }
    }

    @Nullable
    private ModelKey getIdAssociationMK(@Nonnull String uuid, @Nonnull ObjectType associationEntityOT) {
        try {
            final IdAssociationEntity idAssociationEntity = entityMap.get(cid, "VELOCLOUD_TUNNEL_ID_ASSOCIATION", uuid, associationEntityOT);
            if (null == idAssociationEntity || NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
                logger.info("No ID association found for UUID: {}", uuid);
                return null;
            }
            return idAssociationEntity.getAssociatedEntities().iterator().next().getModelKey();
        } catch (Exception e) {
            logger.warn("Failed to get Id association entity for uuid: {}", uuid, e);
        }
        return null;
    }

    /**
     * The link UUID bytes are rendered as hex, so two bytes give four characters. The app id is
     * rendered in decimal, so 42 gives "42".
     */
    private KeyData parseKey(SDWANLinkAppData.Key key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException(String.format("Incorrect Velocloud linkApp key: %s for cid: %s", key, cid));
        }
        return new KeyData(ByteUtils.bytesToHex(key.getLinkUUId().toByteArray()), String.valueOf(key.getAppId()));
    }

    private static boolean validateKey(SDWANLinkAppData.Key key) {
        // Both fields must be present; a null key also fails.
        return (null != key && key.hasLinkUUId() && key.hasAppId());
    }

    @VisibleForTesting
    static String getLinkAppName(String src, String dst) {
        return String.format(LINK_APP_NAME_FORMAT, src, dst);
    }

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
     * The name is set only when it is non-empty, so a null or empty name leaves the reference
     * without one.
     */
    private static ReferenceDO getReferenceDO(ModelKey mk, @Nullable String defaultName) {
        final ReferenceDO.Builder refDO = ReferenceDO.newBuilder().setModelKey(mk.getKey());
        if (NullOrEmpty.isFalse(defaultName)) {
            refDO.setName(defaultName);
        }
        return refDO.build();
    }

    private static final class KeyData {
        private final String linkUUID;
        private final String appID;

        private KeyData(String linkUUID, String appID) {
            this.linkUUID = linkUUID;
            this.appID = appID;
        }
    }

}
