/*
 * Converts one policy Service record into a service group plus one service entity for each service
 * entry that can be recognized. The JSON is parsed into a Service, and the group is fetched or
 * created under a GUID built from the manager hostname and entity id. Each entry is passed to
 * NSXPolicyServiceUtil, and any entry it cannot recognize is skipped. The rest become services
 * keyed by their entry path and are filled by PolicyManagerServiceMapper. The group's members are
 * then replaced with references to those services, and the returned list holds the services first
 * and the group last. This class does not call the base transform.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Throwables;
import com.vmware.nsx_policy.model.Service;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.service.PolicyManagerService;
import com.pelvanix.model.vmware.policymanager.service.PolicyManagerServiceGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXPolicyManagerServiceStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

  @Override
  protected List<IEntity> transform(BasePolicyCoreEntity entity2, int customerId, List<SelfDescribingMessageDO> dataMessages) {

    PolicyManagerGuidCreator policyManagerGuidCreator = new PolicyManagerGuidCreator();
    List<IEntity> ret = new ArrayList<>();
    PolicyManagerEntity policyManagerEntity = entity2.getVendorObject();
    logger.info("Starting transform for {} customerId {}", policyManagerEntity.getEntityId(), customerId);
    NSXPolicyManagerCustomObjectMapper mapper = NSXPolicyManagerCustomObjectMapper.getNSXPolicyManagerCustomObjectMapper();
    try {
      Service serviceVendorObject = mapper.readValue(policyManagerEntity.getEntityData(), Service.class);
      String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
      // The same manager hostname and entity id always give the same GUID, so re-processing a
      // service reuses the stored group.
      String serviceGuid = policyManagerGuidCreator.createGuid(ObjectType.POLICYMANAGER_SERVICE_CONFIG, managerId, policyManagerEntity.getEntityId());
      PolicyManagerServiceGroup serviceGroup = (PolicyManagerServiceGroup) sessionUtils
          .getOrCreateObject(customerId, serviceGuid, ObjectType.POLICYMANAGER_SERVICE_CONFIG, BaseCoreEntity.PropertyName._canonical.name());
      logger.info("Got service group for customer {} and policy service {}", customerId, serviceGuid);
      serviceGroup.setObjectGuid(serviceGuid);
      serviceGroup.setName(serviceVendorObject.getDisplayName());

      Reference managerRef = getManagerRef(entity2, customerId);
      serviceGroup.setManager(managerRef);
      // The vendor id comes from the parsed JSON's id field rather than from the record's entity
      // id.
      serviceGroup.setVendorId(serviceVendorObject.getId());
      serviceGroup.setAssetIdentifier(serviceVendorObject.getDisplayName());

      //handle 1:M
      Set<Reference> serviceRefs = new HashSet<>();
      NSXPolicyServiceUtil serviceUtil = new NSXPolicyServiceUtil();
      for (Structure serviceEntryVendorObject : serviceVendorObject.getServiceEntries()) {
        NSXPolicyServiceUtil.ServiceDetails serviceDetails = serviceUtil
            .extractServiceDetails(serviceEntryVendorObject);
        // A null result means the entry type is not recognized, so the entry is neither stored nor
        // counted as a member of the group.
        if (serviceDetails == null) {
          logger.info("Unable to recognize the service entry {}. Continuing.", serviceEntryVendorObject._getCanonicalName());
          continue;
        }

        // The entry GUID is keyed on the entry path, so the same entry maps to the same stored
        // service on each run.
        String serviceEntryGuid = policyManagerGuidCreator
            .createGuid(ObjectType.POLICYMANAGER_SERVICE_ENTRY_CONFIG,
                managerId, serviceDetails.serviceEntryPath);
        PolicyManagerService service = (PolicyManagerService) sessionUtils.getOrCreateObject(
            customerId, serviceEntryGuid, ObjectType.POLICYMANAGER_SERVICE_ENTRY_CONFIG,
            BaseCoreEntity.PropertyName._canonical.name());
        logger.info("Got service for customer {} and policy service entry {}", customerId,
            serviceEntryGuid);

        service.setManager(managerRef);
        service.setName(serviceDetails.displayName);
        service.setAssetIdentifier(serviceDetails.displayName);
        //Map data to the service
        map(service, serviceEntryVendorObject, serviceDetails.serviceType);
        // Add the entity to the list of entities to be stored to the session
        ret.add(service);
        serviceRefs.add(sessionUtils
            .createRef(customerId, service.getObjectGuid(), ObjectType.POLICYMANAGER_SERVICE_ENTRY_CONFIG));
      }
      // The members are replaced, not merged, so entries no longer present or no longer recognized
      // drop out, and a service with no usable entries ends with an empty member set.
      serviceGroup.setMembers(serviceRefs);
      ret.add(serviceGroup);
    } catch (Exception ex) {
      logger.error("Error in mapping Policy Service", ex);
      throw Throwables.propagate(ex);
    }

    return ret;
  }
  
  /**
   * Passes serviceType, taken from the extracted entry details, through to a new
   * PolicyManagerServiceMapper, which fills the service from the vendor entry.
   */
  public void map(com.pelvanix.model.core.Service service, Structure serviceEntryVendorObject, String serviceType) {
    logger.debug("Mapping data from service {} type {} to policy service entry", service.getObjectGuid(), service.getEntityType());
    PolicyManagerServiceMapper serviceMapper = new PolicyManagerServiceMapper();
    //Map name, entity type object type
    serviceMapper.map(service, serviceEntryVendorObject, serviceType);
    logger.info("Mapped data from service {} type {} to policy service entry", service.getObjectGuid(), service.getEntityType());
  }
}
