/*
 * Stores an HCX remote site from its vendor JSON and attaches it to the local site of the manager
 * that reported it. transform builds the site through the inherited getOrCreateHcxSite and fills
 * in the remote-only fields. It then loads the manager and that manager's local site from the
 * session, records an id association from endpoint id to the remote site, and adds the remote site
 * reference to the local site. Entities are added only at the very end, so a missing manager, a
 * missing local site or any exception returns an empty list. HcxManagerStoreConfigProgram looks up
 * the association recorded here by endpoint id.
 */
package com.pelvanix.programs.store.vmware.hcx;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.hcx.core.BaseHcxCoreEntity;
import com.pelvanix.model.hcx.core.HcxRemoteSite;
import com.pelvanix.model.hybridity.vmware.hcx.CloudType;
import com.pelvanix.model.hybridity.vmware.hcx.EndpointType;
import com.pelvanix.model.hybridity.vmware.hcx.HcxLocalSite;
import com.pelvanix.model.hybridity.vmware.hcx.HcxManager;
import com.pelvanix.model.hybridity.vmware.hcx.HcxSite;
import com.pelvanix.model.hybridity.vmware.hcx.NodeType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;
import com.pelvanix.programs.common.EntityAssociationService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxRemoteSiteStoreConfigProgram extends HcxLocalSiteStoreConfigProgram {

    private static final Logger logger = LoggerFactory.getLogger(HcxRemoteSiteStoreConfigProgram.class.getName());

    @Override
    protected List<IEntity> transform(BaseHcxCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // A fresh list is used here; unlike the manager program, the parent's transform is not
        // called.
        List<IEntity> entities = new ArrayList<>();
        try {
            logger.info("Transforming entityType={}, entityId={}, for customerId={}",
                    newObj.getVendorObject().getEntityType(), newObj.getObjectGuid(), customerId);

            HcxBaseEntity vendorObject = newObj.getVendorObject();
            // Parsed into the hcx.core vendor view of the remote site, which is a different class
            // from the hybridity model cast at the next step.
            HcxRemoteSite vendorHcxRemoteSite = gson.fromJson(vendorObject.getEntityData(), HcxRemoteSite.class);
            Reference managerRef = getManagerRef(newObj, customerId);

            // The cloud type is upper-cased before valueOf, but the endpoint type is not, so it
            // must match the enum constant exactly. An unknown value throws and lands in the
            // catch.
            HcxSite hcxSite = getOrCreateHcxSite(customerId, vendorObject.getEntityId(), ObjectType.HCX_REMOTE_SITE,
                    vendorHcxRemoteSite.getName(), CloudType.valueOf(vendorHcxRemoteSite.getCloudType().toUpperCase()),
                    vendorHcxRemoteSite.getEndpointId(),
                    EndpointType.valueOf(vendorHcxRemoteSite.getEndpointType()), false,
                    vendorHcxRemoteSite.getLastUpdated(), vendorHcxRemoteSite.getCreationDate(), managerRef);

            // The cast relies on getOrCreateHcxSite producing the hybridity remote-site model for
            // HCX_REMOTE_SITE; any other class raises ClassCastException, which the catch handles.
            com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite hcxRemoteSite =
                    (com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite) hcxSite;
            // Location is optional; when it is absent, city and country keep whatever values the
            // site already had.
            if (vendorHcxRemoteSite.getLocation() != null) {
                hcxRemoteSite.setCity(vendorHcxRemoteSite.getLocation().getCity());
                hcxRemoteSite.setCountry(vendorHcxRemoteSite.getLocation().getCountry());
            }
            hcxRemoteSite.setCloudName(vendorHcxRemoteSite.getCloudName());
            hcxRemoteSite.setOrgId(vendorHcxRemoteSite.getOrgId());
            // NodeType.valueOf needs an exact constant name; an unknown or null node type throws.
            hcxRemoteSite.setNodeType(NodeType.valueOf(vendorHcxRemoteSite.getNodeType()));
            hcxRemoteSite.setUrl(vendorHcxRemoteSite.getUrl());

            // The manager must already be stored, and its local-site reference comes from the
            // manager program.
            HcxManager hcxManager = (HcxManager) session
                    .get(managerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (hcxManager == null) {
                logger.error("Hcx Manager is null for modelKey={}", managerRef.getModelKey());
                return entities;
            }
            HcxLocalSite hcxLocalSite = (HcxLocalSite) session
                    .get(hcxManager.getLocalSite().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (hcxLocalSite == null) {
                logger.error("Hcx Local Site is null for modelKey={}", hcxManager.getLocalSite().getModelKey());
                return entities;
            }
            Reference hcxRemoteSiteRef = sessionUtils
                    .createRef(customerId, hcxRemoteSite.getObjectGuid(), ObjectType.HCX_REMOTE_SITE);
            // The endpoint id is passed as both key arguments, matching the lookup in
            // HcxManagerStoreConfigProgram.getRemoteSiteRef.
            createIdAssociationEntity(customerId, hcxRemoteSiteRef.getModelKey(), hcxRemoteSite.getEndpointId());
            // Add remote site in local site.
            hcxLocalSite.addRemoteSite(hcxRemoteSiteRef);
            entities.add(hcxRemoteSite);
            // The local site is returned as well because its remote-site list was just changed.
            entities.add(hcxLocalSite);

        } catch (Exception e) {
            CommonUtils.logException(logger, e,
                    String.format("Exception occurred while transforming HcxRemoteSite for customerId=%s entity=%s",
                            customerId, newObj.getObjectGuid()));
        }
        return entities;
    }

    /**
     * Adds an association from the endpoint id to the remote site's model key and logs the
     * reference the service returns. Exceptions propagate to transform.
     */
    private void createIdAssociationEntity(int customerId, ModelKey remoteSiteMk, String endpointId) throws Exception {
        EntityAssociationService entityAssociationService = new EntityAssociationService(session);
        Reference idAssociationEntityRef = entityAssociationService
                .add(customerId, remoteSiteMk, endpointId, endpointId);
        logger.info("Hcx Remote Site Id Association Entity {} created for customerId={}, endpointId={} and remoteSite={}",
                idAssociationEntityRef, customerId, endpointId, remoteSiteMk);
    }
}
