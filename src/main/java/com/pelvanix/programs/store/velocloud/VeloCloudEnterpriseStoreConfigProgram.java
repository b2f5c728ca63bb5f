/*
 * Turns VeloCloud enterprise payloads into VeloCloud enterprise entities and sets up SD-WAN system
 * intents for them. transform branches on the vendor entity type. An "Enterprise" payload is
 * converted into the enterprise's name, ids, contact, address and segment references, while an
 * "EnterpriseProfileList" payload only sets the profile references. Both resolve the same GUID
 * from the vendor entity id and manager id, so the two payloads fill different fields of one
 * object. The IntentService used for intents is built in doStart, which must run before transform;
 * other entity types produce no entities, and failures are logged and rethrown.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.annotations.VisibleForTesting;
import com.velocloud.client.model.EnterpriseGetEnterpriseResult;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.alerts.NamespaceType;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.AddressDetail;
import com.pelvanix.model.core.ContactDetail;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEnterprise;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.alerts.AlertModel;
import com.pelvanix.programs.alerts.SystemAlertConfigCreator;
import com.pelvanix.programs.alerts.services.IntentService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.Collections;
import java.util.List;

/**
 * Store Config program to parse enterprise data from VeloCloud.
 */
public class VeloCloudEnterpriseStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    /**
     * Built once in doStart from the data model, stores, search client and feature manager;
     * createSDWanSystemIntents needs it set.
     */
    private IntentService intentService;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true);
        // Built only when the base start succeeds, so a failed start returns false and leaves this
        // null.
        intentService = new IntentService(dataModel, configStore, searchUtils, esClient,
                new IndexOpsHelper(dataModel, configStore,
                        ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore)),
                AlertModel.getInstance(), featureManager);
        return retVal;
    }

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String managerId = veloCloudEntity.getManagerId();
        List<IEntity> entity;
        try {
            // Intents are created only on the Enterprise branch and only after parsing succeeds,
            // so a profile-list payload never triggers them.
            switch(veloCloudEntity.getEntityType()) {
            case "Enterprise":
                entity = parseEnterprise(customerId, managerId, newObj);
                createSDWanSystemIntents(customerId, entity);
                return entity;
            case "EnterpriseProfileList":
                return parseEnterpriseProfileList(customerId, managerId, veloCloudEntity);
            default:
                // Unknown entity types are ignored without logging and yield no entities.
                return Collections.emptyList();
            }
        } catch (Exception e) {
            // Covers failures in parsing and in intent creation alike; both are wrapped in a
            // RuntimeException.
            logger.error("Error transforming enterpriseId {} for managerId {} and customerId {}",
                    veloCloudEntity.getEntityId(), managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }

    private List<IEntity> parseEnterprise(int customerId, String managerId, BaseCoreEntity newObj)
            throws Exception {
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String enterpriseGuid = GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(), managerId,
                ObjectType.VELOCLOUD_ENTERPRISE);
        logger.info("Transform enterprise data for enterpriseId {} of managerId {} and "
                + "customerId {}", veloCloudEntity.getEntityId(), managerId, customerId);
        // The entity data is read by the shared VeloCloudObjectConverter into the client's
        // EnterpriseGetEnterpriseResult model, unlike the cluster and application programs, which
        // decode Base64 protobufs.
        EnterpriseGetEnterpriseResult enterprise = VeloCloudObjectConverter.getInstance().readValue(
                veloCloudEntity.getEntityData(), EnterpriseGetEnterpriseResult.class);

        VeloCloudEnterprise enterpriseEntity = (VeloCloudEnterprise) sessionUtils.getOrCreateObject(customerId,
                enterpriseGuid, ObjectType.VELOCLOUD_ENTERPRISE,
                com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        enterpriseEntity.setName(enterprise.getName());
        enterpriseEntity.setManager(getManagerRef(newObj, customerId));
        enterpriseEntity.setVendorId(CommonUtils.nullSafeEmpty(enterprise.getId()));
        // setId requires a non-null enterprise id, because toString on a null id throws and
        // transform rethrows that failure.
        enterpriseEntity.setId(enterprise.getId().toString());
        enterpriseEntity.setContactDetail(getContactDetails(enterprise));
        enterpriseEntity.setAddressDetail(getAddressDetail(enterprise));

        // Segment references come from the inherited helper with the "Segment" label and
        // VELOCLOUD_SEGMENT type, whereas profiles are filled only by the profile-list payload.
        enterpriseEntity.setSegments(getAssociatedEntityReferenceSet(veloCloudEntity, customerId,
                "Segment", managerId, ObjectType.VELOCLOUD_SEGMENT));

        logger.info("Transformed enterpriseId {} for managerId {} and customerId {}",
                veloCloudEntity.getEntityId(), managerId, customerId);
        return Collections.singletonList(enterpriseEntity);
    }

    private List<IEntity> parseEnterpriseProfileList(
            int customerId, String managerId, BaseEntity veloCloudEntity) throws Exception {
        logger.info("Transform enterprise profile list for enterpriseId {} of managerId {} and "
                + "customerId {}", veloCloudEntity.getEntityId(), managerId, customerId);

        // Uses the same GUID as parseEnterprise, so it fetches the enterprise built from the
        // Enterprise payload, or creates one that at this point holds only profile references.
        VeloCloudEnterprise enterpriseEntity = (VeloCloudEnterprise) sessionUtils.getOrCreateObject(customerId,
                GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(), managerId,
                        ObjectType.VELOCLOUD_ENTERPRISE),
                ObjectType.VELOCLOUD_ENTERPRISE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        enterpriseEntity.setProfiles(getAssociatedEntityReferenceSet(veloCloudEntity, customerId,
                "Profile", managerId, ObjectType.VELOCLOUD_PROFILE));
        logger.info("Transformed enterpriseId {} for managerId {} and customerId {}",
                veloCloudEntity.getEntityId(), managerId, customerId);
        return Collections.singletonList(enterpriseEntity);
    }

    /**
     * Copies the four contact fields straight across with no checks.
     */
    private static ContactDetail getContactDetails(EnterpriseGetEnterpriseResult enterprise) {
        ContactDetail contactDetail = new ContactDetail();
        contactDetail.setContactName(enterprise.getContactName());
        contactDetail.setContactEmail(enterprise.getContactEmail());
        contactDetail.setContactMobile(enterprise.getContactMobile());
        contactDetail.setContactPhone(enterprise.getContactPhone());
        return contactDetail;
    }

    private static AddressDetail getAddressDetail(EnterpriseGetEnterpriseResult enterprise) {
        AddressDetail addressDetail = new AddressDetail();
        addressDetail.setCountry(enterprise.getCountry());
        addressDetail.setState(enterprise.getState());
        addressDetail.setCity(enterprise.getCity());
        addressDetail.setStreetAddress(enterprise.getStreetAddress());
        addressDetail.setPostalCode(enterprise.getPostalCode());
        // Latitude and longitude are stored as strings and set only when present, e.g. a latitude
        // of 37.5 becomes "37.5".
        if (enterprise.getLat() != null) {
            addressDetail.setLatitude(enterprise.getLat().toString());
        }
        if (enterprise.getLon() != null) {
            addressDetail.setLongitude(enterprise.getLon().toString());
        }
        addressDetail.setLocale(enterprise.getLocale());
        addressDetail.setTimezone(enterprise.getTimezone());
        return addressDetail;
    }

    /**
     * Creates the SD-WAN system intents for the given enterprise entity.
     */
    @VisibleForTesting
    void createSDWanSystemIntents(int customerId, List<IEntity> enterpriseEntity) throws Exception {
        // Any size other than one, including an empty list, skips intent creation with only a log
        // line; parseEnterprise always supplies exactly one.
        if (enterpriseEntity.size() != 1) {
            logger.error("More than one entity cannot be present");
            return;
        }
        // The reference carries the enterprise's name along with its GUID and type, taken from the
        // single entity just parsed.
        Reference enterpriseRef = sessionUtils.createRefWithName(customerId, enterpriseEntity.get(0).getObjectGuid(),
                ObjectType.VELOCLOUD_ENTERPRISE, enterpriseEntity.get(0).getName());
        // A new creator is built per call, sharing the program's intentService, the alert model
        // singleton, the config store and the feature manager.
        SystemAlertConfigCreator systemAlertConfigCreator = new SystemAlertConfigCreator(customerId,
                AlertModel.getInstance(), intentService, configStore, featureManager);
        // Intents are created under the SD-WAN namespace and tied to this enterprise through the
        // reference's DO form.
        systemAlertConfigCreator.createSystemIntents(NamespaceType.NS_SDWAN, enterpriseRef.toReferenceDO());
    }
}
