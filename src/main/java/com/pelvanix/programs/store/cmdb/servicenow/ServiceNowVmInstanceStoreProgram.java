/*
 * Stores a ServiceNow VM record as a ServiceNow entity that carries its VM instance uuid and
 * object id as properties and refers to the entities already associated with that uuid. transform
 * builds the entity with getServiceNowEntity and parses the JSON into a ServiceNowVmwareVMEntity.
 * It then sets a new property bag and looks up an AWS_INSTANCE id association for the uuid, whose
 * associated entities are added to the references. The entity is returned only when the uuid is
 * non-empty. isSignificantFieldChangeForAppCompute widens the base rule so that a change in
 * properties also counts.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowVmwareVMEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.programs.common.EntityAssociationService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceNowVmInstanceStoreProgram extends BaseServiceNowEntityStoreConfigProgram {

  @Override
  protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

    logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}", newObj.getVendorObject().getVendorId(), customerId,
        sdmTime);

    // Bound to the current session, which the association lookup reads through.
    EntityAssociationService entityAssocSvc = new EntityAssociationService(this.sdmSession);

    List<IEntity> resultEntityList = new ArrayList<IEntity>();

    GenericServiceNowEntity genericEntity = newObj.getVendorObject();

    try {

      ServiceNowEntity serviceNowEntity = getServiceNowEntity(newObj, customerId);

      ServiceNowVmwareVMEntity.Builder vmBuilder = ServiceNowVmwareVMEntity.newBuilder();
      JsonFormat.merge(genericEntity.getData(), vmBuilder);
      ServiceNowVmwareVMEntity vmEntity = vmBuilder.build();

      /**
       * Store selected VM properties in properties blob of snow entity
       */
      PropertyBag properties = new PropertyBag();
      // A new bag holding only these two values is set on the entity in place of its current one.
      Set<PropertyValue> propertyValues = new HashSet<PropertyValue>();
      propertyValues.add(new PropertyValue("vmInstanceUuid", vmEntity.getVmInstanceUuid()));
      propertyValues.add(new PropertyValue("vmObjectId", vmEntity.getVmObjectId()));
      properties.setPropertyValues(propertyValues);
      serviceNowEntity.setProperties(properties);

      // With a null or empty uuid there is no key for the association lookup, so nothing is
      // returned for this record and an error is logged.
      if (NullOrEmpty.isFalse(vmEntity.getVmInstanceUuid())) {

        // The lookup key is the VM instance uuid with the AWS_INSTANCE object type.
        IdAssociationEntity idAssociationEntity = entityAssocSvc.get(customerId, vmEntity.getVmInstanceUuid(),
            ObjectType.AWS_INSTANCE, ObjectType.AWS_INSTANCE.name());

        // With no association, the entity is still stored, just without the extra references.
        if (idAssociationEntity != null) {
          if (NullOrEmpty.isFalse(idAssociationEntity.getAssociatedEntities())) {
            // Added to the entity's existing references rather than replacing them.
            serviceNowEntity.getReferredVRNIEntities().addAll(idAssociationEntity.getAssociatedEntities());
          }

        } else {
          logger.warn("No id association entity found for AWS vm sysid {} and objecttype {}", genericEntity.getVendorId(),
              vmEntity.getVmObjectId());
        }

        // Stored whether or not an association was found.
        resultEntityList.add(serviceNowEntity);

      } else {
        logger.error("Vm id is not set by ServiceNow, hence can't store AWS VM for {}", genericEntity.getVendorId());
      }

      return resultEntityList;

    } catch (Exception e) {

      logger.error("Error in storing ServiceNow AWS VM entity " + newObj.getVendorObject(), e);
      throw Throwables.propagate(e);

    }

  }

  @Override
  protected boolean isSignificantFieldChangeForAppCompute(Set<String> changedPaths) {

    // always store in app compute if base class needs
    if (super.isSignificantFieldChangeForAppCompute(changedPaths)) {
      return true;
    }

    // A diff that touches only the property bag, such as a new vmObjectId, counts as significant
    // here even when the base rule says no.
    if (changedPaths.contains(ServiceNowEntity.FieldsEnum.PROPERTIES.getFieldName())) {
      return true;
    }

    return false;
  }

}
