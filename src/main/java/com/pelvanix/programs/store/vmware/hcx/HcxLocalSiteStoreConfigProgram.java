/*
 * Maps an HCX local site received as JSON into the model's site object and links it to the compute
 * managers listed among the vendor record's associated entities. transform relies on the parent to
 * set managerId and utils. It builds or refreshes the site through getOrCreateHcxSite, then
 * resolves the compute manager ids into references. Any failure, including a missing compute
 * manager list, is logged and an empty list is returned.
 */
package com.pelvanix.programs.store.vmware.hcx;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.hcx.core.BaseHcxCoreEntity;
import com.pelvanix.model.hcx.core.HcxLocalSite;
import com.pelvanix.model.hybridity.vmware.hcx.CloudType;
import com.pelvanix.model.hybridity.vmware.hcx.EndpointType;
import com.pelvanix.model.hybridity.vmware.hcx.HcxSite;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;
import com.pelvanix.model.vmware.hcx.core.KeyValue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxLocalSiteStoreConfigProgram extends BaseHcxStoreConfigProgram {
  private static final Logger logger = LoggerFactory.getLogger(HcxLocalSiteStoreConfigProgram.class.getName());

  @Override
  protected List<IEntity> transform(BaseHcxCoreEntity newObj, int customerId,
                                    List<SelfDescribingMessageDO> sdms) {
    List<IEntity> entities = super.transform(newObj, customerId, sdms);
    try {
      logger.info("Transforming entityType={}, entityId={}, for customerId={}",
          newObj.getVendorObject().getEntityType(), newObj.getObjectGuid(), customerId);
      HcxBaseEntity vendorObject = newObj.getVendorObject();
      HcxLocalSite vendorHcxLocalSite = gson.fromJson(vendorObject.getEntityData(), HcxLocalSite.class);
      // Cloud type is upper-cased before valueOf, so "vc" and "VC" both map, while the endpoint
      // type must match a constant exactly; getManagerRef also rewrites managerId to the same
      // hostname.
      HcxSite hcxLocalSite = getOrCreateHcxSite(customerId, vendorObject.getEntityId(), ObjectType.HCX_LOCAL_SITE,
          vendorHcxLocalSite.getName(), CloudType.valueOf(vendorHcxLocalSite.getCloudType().toUpperCase()),
          vendorHcxLocalSite.getEndpointId(), EndpointType.valueOf(vendorHcxLocalSite.getEndpointType()),
          vendorHcxLocalSite.getIsLocal(), vendorHcxLocalSite.getLastUpdated(),
          vendorHcxLocalSite.getCreationDate(), getManagerRef(newObj, customerId));

      // Only associated entities keyed "computeManagerUUID" count, and the set drops duplicate
      // ids.
      Set<String> computeManagerIds = vendorObject.getAssociatedEntities().stream()
          .filter(keyValue -> keyValue.getKey().equals("computeManagerUUID"))
          .map(KeyValue::getValue)
          .collect(Collectors.toSet());

      // Throwing here skips the add below, so a site with no compute managers yields an empty
      // list.
      if (NullOrEmpty.isTrue(computeManagerIds)) {
        throw new IllegalArgumentException(String.format("Compute Managers are empty for "
            + "customerId=%s and managerId=%s", customerId, managerId));
      }

      Set<Reference> computeManagerRefs = utils.getComputeManagerRefs(hcxLocalSite.getCloudType(), computeManagerIds);
      hcxLocalSite.setComputeManagers(computeManagerRefs);
      // The cast relies on getOrCreateObject returning the model's HcxLocalSite for
      // HCX_LOCAL_SITE; otherwise the ClassCastException is caught and logged.
      entities.add((com.pelvanix.model.hybridity.vmware.hcx.HcxLocalSite) hcxLocalSite);
    } catch (Exception e) {
      CommonUtils.logException(logger, e, String.format("Exception occurred while transforming HcxLocalSite"
          + " for customerId=%s entity=%s", customerId, newObj.getObjectGuid()));
    }
    return entities;
  }

  protected HcxSite getOrCreateHcxSite(int customerId, String entityId, ObjectType ot,
                                       String name, CloudType cloudType, String endpointId,
                                       EndpointType endpointType, boolean isLocal, long lastUpdated, long creationDate,
                                       Reference managerRef) throws Exception {
    // The GUID comes from the object type, the current managerId and the entity id, so managerId
    // must be set before this call.
    String hcxSiteGuid = getGuidCreator().getGuid(ot, managerId, entityId);
    HcxSite hcxSite = sessionUtils.getOrCreateObject(customerId, hcxSiteGuid, ot,
        BaseCoreEntity.PropertyName._canonical.name());
    hcxSite.setName(name);
    hcxSite.setCloudType(cloudType);
    hcxSite.setEndpointId(endpointId);
    hcxSite.setEndpointType(endpointType);
    hcxSite.setIsLocal(isLocal);
    hcxSite.setLastUpdated(lastUpdated);
    // The vendor creation date is stored as lastCreated.
    hcxSite.setLastCreated(creationDate);
    hcxSite.setManager(managerRef);
    return hcxSite;
  }
}
