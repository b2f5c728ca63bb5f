/*
 * Turns an HCX manager's source metadata into a stored HcxManager entity. It links the manager to
 * its local site, to compute managers resolved per cloud type, and to a remote site found through
 * an endpoint-id association. transform first runs the parent transform and then builds the
 * manager. For each compute manager it appends an association message to the caller's sdms list,
 * so that manager points back at this one. The remote-site lookup relies on the id association
 * that HcxRemoteSiteStoreConfigProgram adds under the same endpoint id, so the remote manager is
 * only set once that association exists.
 */
package com.pelvanix.programs.store.vmware.hcx;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.EntityManagerAssociation;
import com.pelvanix.model.hcx.core.BaseHcxCoreEntity;
import com.pelvanix.model.hcx.core.CloudManagementPlatform;
import com.pelvanix.model.hcx.core.SourceMetaInfo;
import com.pelvanix.model.hybridity.vmware.hcx.CloudType;
import com.pelvanix.model.hybridity.vmware.hcx.HcxManager;
import com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.management.EntityManagerAssociationProgram;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HcxManagerStoreConfigProgram extends BaseHcxStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseHcxCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The parent's list is kept and extended. If an exception is caught below, whatever was
        // added before it is still returned.
        List<IEntity> entities = super.transform(newObj, customerId, sdms);
        try {
            logger.info("Transforming entityType={}, entityId={}, for customerId={}",
                    newObj.getVendorObject().getEntityType(), newObj.getObjectGuid(), customerId);

            HcxBaseEntity vendorObject = newObj.getVendorObject();
            SourceMetaInfo sourceMetaInfo = gson.fromJson(vendorObject.getEntityData(), SourceMetaInfo.class);
            // managerId is used for both guid parts, so there is one manager object per managerId,
            // and getOrCreateObject reuses it on later runs.
            String managerGuid = getGuidCreator().getGuid(ObjectType.HCX_MANAGER, managerId, managerId);
            HcxManager hcxManager = (HcxManager) sessionUtils
                    .getOrCreateObject(customerId, managerGuid, ObjectType.HCX_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.name());
            hcxManager.setName(sourceMetaInfo.getName());
            hcxManager.setManagerId(managerId);
            // Only the hostname of the server URL is stored as the IP address.
            hcxManager.setIpAddress(CommonUtils.extractHostname(sourceMetaInfo.getServerUrl()));

            String hcxLocalSiteGuid = getGuidCreator()
                    .getGuid(ObjectType.HCX_LOCAL_SITE, managerId, sourceMetaInfo.getEndpointId());
            Reference hcxLocalSiteRef = sessionUtils.createRef(customerId, hcxLocalSiteGuid, ObjectType.HCX_LOCAL_SITE);
            hcxManager.setLocalSite(hcxLocalSiteRef);

            // Platform ids are grouped by type so that each type can be resolved with one call per
            // key.
            Multimap<String, String> typeToIds = ArrayListMultimap.create();
            for (CloudManagementPlatform cmp : sourceMetaInfo.getCloudManagementPlatforms()) {
                typeToIds.put(cmp.getType(), cmp.getCmpId());
            }
            Set<Reference> computeManagerRefs = new HashSet<>();
            // Multimap.keys() yields one entry per mapping, not per distinct type, so two
            // platforms of one type with ids a and b resolve [a, b] twice; the set absorbs the
            // repeated references. An unknown type makes CloudType.valueOf throw, which ends the
            // transform through the catch.
            for (String type : typeToIds.keys()) {
                computeManagerRefs
                        .addAll(utils.getComputeManagerRefs(CloudType.valueOf(type.toUpperCase()), typeToIds.get(type)));
            }
            hcxManager.setComputeManagers(computeManagerRefs);
            Reference hcxManagerRef = sessionUtils.createRef(customerId, managerGuid, ObjectType.HCX_MANAGER);

            // One ADD association message is added per compute manager. getHashKey throws for
            // anything but a vCenter manager, which abandons the transform with some messages
            // already appended.
            for (Reference computeManagerRef : computeManagerRefs) {
                sdms.add(EntityManagerAssociationProgram
                        .generateManagerAssociationSDM(customerId, getClass().getName(),
                                computeManagerRef.getModelKey(), Lists.newArrayList(hcxManagerRef.getModelKey()),
                                session.getSessionInitTime(), getHashKey(computeManagerRef),
                                EntityManagerAssociation.EntityManagerAssociationOperation.ADD));
            }
            entities.add(hcxManager);
            // Looks up the remote site registered under this manager's own endpoint id.
            HcxRemoteSite hcxRemoteSite = setManagerInRemoteSite(customerId, sourceMetaInfo.getEndpointId(),
                    hcxManagerRef);
            if (hcxRemoteSite != null) {
                entities.add(hcxRemoteSite);
            }
            return entities;
        } catch (Exception e) {
            CommonUtils.logException(logger, e,
                    String.format("Exception occurred while transforming HcxManager for customerId=%s entity=%s",
                            customerId, newObj.getObjectGuid()));
        }
        return entities;
    }

    /**
     * Returns the remote site with this manager set as its remote manager. Returns null when no
     * association exists for the endpoint id or the session holds no object for it.
     */
    private HcxRemoteSite setManagerInRemoteSite(int customerId, String endpointId, Reference hcxManagerRef)
            throws Exception {
        Reference remoteSiteRef = getRemoteSiteRef(customerId, endpointId);
        if (remoteSiteRef == null) {
            return null;
        }
        HcxRemoteSite hcxRemoteSite = (HcxRemoteSite) session
                .get(remoteSiteRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
        if (hcxRemoteSite == null) {
            logger.error("HcxRemoteSite is null for mk={}", remoteSiteRef.getModelKey());
            return null;
        }
        hcxRemoteSite.setRemoteManager(hcxManagerRef);
        return hcxRemoteSite;
    }

    /**
     * Maps a compute manager's object type to the hash key passed with its association message.
     * Only the vCenter manager type is mapped; every other type throws IllegalArgumentException.
     */
    private String getHashKey(Reference computeManagerRef) {
        switch (computeManagerRef.getModelKey().getObjectType()) {
            // object type of a vCenter manager
            case ObjectType.VC_MANAGER_VALUE:
                return "VCManager";
            default:
                throw new IllegalArgumentException(String
                        .format("HashKey for Compute Manager of type %s is not specified",
                                computeManagerRef.getModelKey().getObjectType()));
        }
    }

    /**
     * Takes whichever reference the set's iterator yields first, so with several associations the
     * choice is not fixed. Returns null, with a warning, when the set is null or empty.
     */
    private Reference getRemoteSiteRef(int customerId, String endpointId) throws Exception {
        EntityAssociationService entityAssociationService = new EntityAssociationService(session);
        Set<Reference> associatedReferences = entityAssociationService
                .getAssociatedReferences(customerId, endpointId, ObjectType.HCX_REMOTE_SITE, endpointId);
        if (NullOrEmpty.isFalse(associatedReferences)) {
            return associatedReferences.iterator().next();
        }
        logger.warn("Remote Site Ref not found for customerId={} and endpointId={}", customerId, endpointId);
        return null;

    }
}
