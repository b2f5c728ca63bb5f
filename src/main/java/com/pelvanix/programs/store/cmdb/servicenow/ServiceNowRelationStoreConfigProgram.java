/*
 * Applies a ServiceNow relation record to the outbound relationships of its parent entity.
 * transform parses the JSON into a ServiceNowRelationEntity, loads the parent by the guid built
 * from the manager id and parent sys id, and calls deleteRelationship or addRelationship. Each
 * rebuilds the outbound set without the relation whose sys id equals the record's vendor id and
 * reports whether anything changed. Only a changed parent is returned for storing.
 * isAppComputeRequired answers true for every pair.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowRelationEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowRelationStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

  @Override
  protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

    logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}", newObj.getVendorObject().getVendorId(), customerId,
        sdmTime);

    List<IEntity> resultEntityList = new ArrayList<IEntity>();

    GenericServiceNowEntity genericEntity = newObj.getVendorObject();
    logger.info("Going to store relation: {}", genericEntity.getVendorId());

    try {

      ServiceNowRelationEntity.Builder relationBuilder = ServiceNowRelationEntity.newBuilder();
      JsonFormat.merge(genericEntity.getData(), relationBuilder);

      ServiceNowRelationEntity relationEntity = relationBuilder.build();

      String sourceSnowEntityGuid = getObjectGuid(genericEntity.getManagerId(), relationEntity.getParentSysId());

      Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils.getCanonicalObjectByGuidWithTime(
          sourceSnowEntityGuid, customerId, configStore, storeTime);
      ServiceNowEntity srcEntityObject = entityStoreTimePair.getLeft();

      // A relation whose parent is not stored yields an empty list, so nothing is written for it.
      if (srcEntityObject == null) {
        logger.info("Ignoring Snow relation with sysId {} because source entity {} not found", genericEntity.getVendorId(),
            sourceSnowEntityGuid);
        return resultEntityList;
      }

      // Replaced only after the parent was found, using the time paired with that entity.
      this.storeTime = entityStoreTimePair.getRight();

      boolean isUpdated = false;
      if (relationEntity.getIsDelete()) {
        isUpdated = deleteRelationship(srcEntityObject, genericEntity);
      } else {
        isUpdated = addRelationship(srcEntityObject, genericEntity, relationEntity, customerId);
      }

      // An unchanged parent is left out, so a repeat of the same record causes no write.
      if (isUpdated) {
        resultEntityList.add(srcEntityObject);
      }

      return resultEntityList;

    } catch (Exception e) {
      logger.error("Error in storing ServiceNow Relation entity " + newObj.getVendorObject(), e);
      throw Throwables.propagate(e);
    }
  }

  private boolean addRelationship(ServiceNowEntity srcEntityObject, GenericServiceNowEntity genericEntity,
      ServiceNowRelationEntity relationEntity, int customerId) throws Exception {

    // The relations are only read here; the entity's set is replaced as a whole below.
    Set<CMDBRelation> outboundRelations = srcEntityObject.getOutboundRelationships();

    String destSnowEntityGuid = getObjectGuid(genericEntity.getManagerId(), relationEntity.getChildSysId());

    Set<CMDBRelation> newRelations = new HashSet<CMDBRelation>();
    CMDBRelation currentRelation = null;
    // Splits the set: the relation with this record's sys id is held apart, and all others are
    // kept as they are.
    for (CMDBRelation relation : outboundRelations) {
      if (relation.getSysId().equals(genericEntity.getVendorId())) {
        // we found same relation, keep it aside for comparison
        currentRelation = relation;
      } else {
        newRelations.add(relation);
      }
    }

    // There are three cases: a new relation, a known relation whose type changed, or a known
    // relation with the same type, which is the only case that leaves this true flag cleared.
    boolean isUpdated = true;

    if (currentRelation == null) {
      currentRelation = new CMDBRelation();
      currentRelation.setSysId(genericEntity.getVendorId());
      // The destination is the child entity's SNOW_ENTITY reference, fetched or created by its
      // guid.
      currentRelation.setDestination(ConfigStoreUtils.getOrCreateReference(configStore, customerId, destSnowEntityGuid,
          ObjectType.SNOW_ENTITY, ""));
      currentRelation.setType(relationEntity.getType());
    } else if (!currentRelation.getType().equals(relationEntity.getType())) {
      // relation present but its type changed
      currentRelation.setType(relationEntity.getType());
    } else {
      // Example: the stored relation and the record both have type "Runs on::Runs", so nothing is
      // stored and false is returned.
      isUpdated = false;
    }

    // save new relation
    if (isUpdated) {
      logger.info("Storing relation: {} in srcEntityObject : {}", currentRelation.getSysId(), srcEntityObject.getModelKey());
      newRelations.add(currentRelation);
      // The new set holds every other relation plus the current one, which replaces any earlier
      // copy with the same sys id.
      srcEntityObject.setOutboundRelationships(newRelations);
      return true;
    } else {
      logger.info("No update found for relation: {}, hence not storing", genericEntity.getVendorId());
      return false;
    }
  }

  /**
   * Returns false when the relation is not on the parent, so deleting an unknown relation writes
   * nothing.
   */
  private boolean deleteRelationship(ServiceNowEntity srcEntityObject, GenericServiceNowEntity genericEntity) throws Exception {
    Set<CMDBRelation> outboundRelations = srcEntityObject.getOutboundRelationships();
    Set<CMDBRelation> newRelations = new HashSet<CMDBRelation>();

    CMDBRelation currentRelation = null;
    for (CMDBRelation relation : outboundRelations) {
      if (relation.getSysId().equals(genericEntity.getVendorId())) {
        // we found same relation, remove this by taking all except this
        currentRelation = relation;
      } else {
        newRelations.add(relation);
      }
    }

    if (currentRelation != null) {
      logger.info("Deleting relation: {}", currentRelation.getSysId());
      // The set without the matching relation replaces the old one.
      srcEntityObject.setOutboundRelationships(newRelations);
      return true;
    } else {
      logger.info("No update found for delete relation: {}, hence not storing", genericEntity.getVendorId());
      return false;
    }
  }

  @Override
  protected boolean isAppComputeRequired(Pair<ModelKey, DiffResult> pair) {
    // Any diff of a stored relation triggers app compute, whatever fields changed.
    return true;
  }

}
