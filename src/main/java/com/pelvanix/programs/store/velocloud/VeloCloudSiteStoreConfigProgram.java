/*
 * Turns one VeloCloud site record into a stored site entity with contact, address and edge
 * details. transform parses the record's JSON into a Site and fetches or creates the site entity
 * by a GUID from the entity id, manager id and site type. It then fills the name, id, freshly
 * built contact and address objects and the edge reference set. The two static helpers copy fields
 * one to one from the parsed Site. Any failure in transform is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.velocloud;

import com.velocloud.client.model.Site;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.AddressDetail;
import com.pelvanix.model.core.ContactDetail;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudSite;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Collections;
import java.util.List;

public class VeloCloudSiteStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    /**
     * Base transform method.
     * @param newObj - New state of entity
     * @param customerId - customer id
     * @param sdms - associated sdms in same batch
     * @return List<IEntity> - transformed entities.
     */
    @Override
    protected List<IEntity> transform(final BaseCoreEntity newObj, final int customerId,
                                      final List<SelfDescribingMessageDO> sdms) {
        final BaseEntity veloCloudEntity = newObj.getVendorObject();
        final String managerId = veloCloudEntity.getManagerId ();
        logger.info("Transform {} for managerId {} and customerId {}",
                veloCloudEntity.getEntityId(), managerId, customerId);

        try {
            final Site site = VeloCloudObjectConverter.getInstance().readValue(veloCloudEntity.getEntityData(), Site.class);
            final VeloCloudSite siteEntity = (VeloCloudSite) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(), managerId, ObjectType.VELOCLOUD_SITE),
                    ObjectType.VELOCLOUD_SITE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            siteEntity.setManager(getManagerRef(newObj, customerId));
            // When NullOrEmpty judges the name missing, the entity id stands in for it, so a site
            // whose name is null or empty is stored under its id.
            if (NullOrEmpty.isFalse(site.getName())) {
                siteEntity.setName(site.getName());
            } else {
                // fall back to the site id if no valid site name is available
                siteEntity.setName(veloCloudEntity.getEntityId());
            }
            siteEntity.setId(veloCloudEntity.getEntityId());
            siteEntity.setContactDetail(getContactDetails(site));
            siteEntity.setAddressDetail(getAddressDetail(site));

            // Edge references come from the base class helper, keyed by the "Edge" label and the
            // VELOCLOUD_EDGE type, not from the parsed Site.
            siteEntity.setEdges(
                    getAssociatedEntityReferenceSet(veloCloudEntity, customerId, "Edge",
                            managerId, ObjectType.VELOCLOUD_EDGE));

            logger.info("Transformed {} for managerId {} and customerId {}",
                    veloCloudEntity.getEntityId(), managerId, customerId);

            return Collections.singletonList(siteEntity);
        } catch (Exception e) {
            logger.error("Error transforming {} for managerId {} and customerId {}",
                    veloCloudEntity.getEntityId(), managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new ContactDetail on every call, so the entity's contact details are replaced as a
     * whole; null source fields are passed through unchanged.
     */
    private static ContactDetail getContactDetails(Site site) {
        final ContactDetail contactDetail = new ContactDetail();
        contactDetail.setContactName(site.getContactName());
        contactDetail.setContactEmail(site.getContactEmail());
        contactDetail.setContactMobile(site.getContactMobile());
        contactDetail.setContactPhone(site.getContactPhone());
        return contactDetail;
    }

    /**
     * Text fields are copied as they are. Latitude and longitude are turned into strings and set
     * only when present, so a missing coordinate stays unset on the new AddressDetail.
     */
    private static AddressDetail getAddressDetail(Site site) {
        final AddressDetail addressDetail = new AddressDetail();
        addressDetail.setCountry(site.getCountry());
        addressDetail.setState(site.getState());
        addressDetail.setCity(site.getCity());
        addressDetail.setStreetAddress(site.getStreetAddress());
        addressDetail.setPostalCode(site.getPostalCode());

        // The guard is needed because calling toString on a null latitude would throw and abort
        // the whole transform.
        if (site.getLat() != null) {
            addressDetail.setLatitude(site.getLat().toString());
        }

        if (site.getLon() != null) {
            addressDetail.setLongitude(site.getLon().toString());
        }

        return addressDetail;
    }
}
