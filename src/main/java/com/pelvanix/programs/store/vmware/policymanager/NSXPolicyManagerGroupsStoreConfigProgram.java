/*
 * Converts a policy manager group record into a PolicyGroups canonical object and, when federation
 * applies, an NSX global group. The group JSON is deserialized into the SDK Group, its core fields
 * are copied, and a PolicyGroupExpressionProcessor resolves both the expression and extended
 * expression lists into member references. Members whose entities already exist are set directly,
 * while missing ones are deferred through a generic reference SDM appended to sdms. Realized
 * entities for ONPREM groups are split the same way through NSXTSdmUtils. The result holds the
 * base transform's entities, then any global group, then the policy group; on any exception the
 * method logs and returns null.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.nsx_policy.model.Group;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntities;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyGroups;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalGroup;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerRealizedEntityMapper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.net.util.Base64;

public class NSXPolicyManagerGroupsStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

   @Override
   protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,  List<SelfDescribingMessageDO> sdms) {

      List<IEntity> policyGroupEntity = super.transform(newObj, customerId, sdms);
      PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
      // Only the hostname of the manager id is kept; it feeds the expression processor and, for
      // ONPREM groups, is converted into the NSX-T host name used to look up realized entities.
      String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
      logger.info("Starting transform for {} customerId {}", policyManagerEntity.getEntityId(), customerId);
      String policyGroupEntityData = policyManagerEntity.getEntityData();
      // The base entity's GUID keys both the canonical object in the config store and groupRef,
      // which owns any deferred member or realized entity references.
      String groupGuid = newObj.getObjectGuid();
      logger.info("id: {}, Guid: {}", newObj.getVendorObject().getEntityId(), newObj.getObjectGuid());

      try {
         Group groupObject = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(policyGroupEntityData, Group.class);
         //Get/create the canonical
         PolicyGroups policyGroupCanonObject =
               (PolicyGroups) ConfigStoreUtils.getOrCreateCanonicalObject(configStore, groupGuid, customerId,
                     "com.pelvanix.model.vmware.policymanager.PolicyGroups.config", PolicyGroups.class, currentTime);

         //Set core properties of group
         policyGroupCanonObject.setName(groupObject.getDisplayName());
         //Set all other properties of group
         policyGroupCanonObject.setDisplayName(groupObject.getDisplayName());
         policyGroupCanonObject.setId(groupObject.getId());
         // The vendor id starts as the group's path and is replaced by the global group's vendor
         // id if a federation global group is created further down.
         policyGroupCanonObject.setVendorId(groupObject.getPath());
         policyGroupCanonObject.setSystemOwned(groupObject.getSystemOwned());
         policyGroupCanonObject.setManager(getManagerRef(newObj, customerId));
         // An sddc type name that is not a PolicyManagerSddcType constant, or a null one, makes
         // valueOf throw, which lands in the catch and makes the whole transform return null.
         policyGroupCanonObject.setSddcType(PolicyManagerSddcType.valueOf(policyManagerEntity.getSddcType()));

         //Create group expressions processor passing it the required containers
         PolicyGroupExpressionProcessor expressionProcessor =
               new PolicyGroupExpressionProcessor(customerId, managerId, session, new EntityAssociationService(session),
                     new PolicyManagerMappingFunctions(session));
         //Add the list of group members to group
         Set<Reference> members = expressionProcessor.processExpressions(groupObject.getExpression());

         //First processExpression for expression and second processExpression for extendedExpression
         Set<Reference> extendedExpressionMembers = expressionProcessor.processExpressions(groupObject.getExtendedExpression());

         // Extended expression members are merged into the same set only when there are any.
         if (NullOrEmpty.isFalse(extendedExpressionMembers)) {
            members.addAll(extendedExpressionMembers);
         }
         Set<String> keysToSetLater = Sets.newHashSet();
         Set<Reference> childGroups = Sets.newHashSet();

         Set<Reference> membersToSetNow = Sets.newHashSet();
         // Existence and child group detection are independent checks, so a child group whose
         // entity is not yet stored is both deferred by key and listed in childGroups.
         for (Reference ref : members) {
            if (sessionUtils.checkEntityExistence(ref)) {
               membersToSetNow.add(ref);
            }
            else {
               // Only the model key string is kept for a missing member; the generic reference SDM
               // below carries these keys so the _members field can be completed once those
               // entities exist.
               keysToSetLater.add(ref.getModelKey().getKey());
            }
            // members of object type 958 are collected as child groups
            if (ref.getModelKey().getObjectType() == ObjectType.POLICY_GROUPS_VALUE) {
               childGroups.add(ref);
            }
         }
         Reference groupRef = sessionUtils.createRef(customerId, groupGuid, ObjectType.POLICY_GROUPS);
         // The SDM is emitted only when at least one member was missing, and it targets this
         // group's _members field using the entity's hash key and currentTime.
         if (NullOrEmpty.isFalse(keysToSetLater)) {
            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(groupRef.getModelKey().getKey(), keysToSetLater, "_members", customerId,
                  policyManagerEntity.getHashKey(), currentTime));
         }
         policyGroupCanonObject.setMembers(membersToSetNow);
         policyGroupCanonObject.setAllChildGroups(childGroups);
         // Realized entities are resolved only for groups from ONPREM managers.
         if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(policyManagerEntity.getSddcType())){
            Set<Reference> realizedEntityRefs = null;
            if (NullOrEmpty.isFalse(policyManagerEntity.getAssociatedEntities())) {
               // Each REALIZED_ENTITIES entry replaces realizedEntityRefs, so with more than one
               // such entry only the last one decides the result.
               for (KeyValue kv : policyManagerEntity.getAssociatedEntities()) {
                  if (kv.getKey().equals("REALIZED_ENTITIES")) {
                     com.pelvanix.dp.policyManager.PolicyManagerRealizedEntities.Builder realizedEntitiesBuilder = PolicyManagerRealizedEntities.newBuilder();
                     // The associated value is Base64 text of a serialized
                     // PolicyManagerRealizedEntities message, decoded and merged into a fresh
                     // builder.
                     PolicyManagerRealizedEntities realizedEntities = realizedEntitiesBuilder.mergeFrom(Base64.decodeBase64(kv.getValue())).build();

                     PolicyManagerRealizedEntityMapper realizedEntityMapper =
                           new PolicyManagerRealizedEntityMapper(customerId, session);
                     String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
                     realizedEntityRefs = realizedEntityMapper.getRealizedEntityReferences(realizedEntities, nsxtManagerId);
                  }
               }
            }
            // realizedEntityRefs is still null when no REALIZED_ENTITIES entry exists and is
            // passed on as is; the helper returns the references to set now and may append an SDM
            // for the rest to sdms.
            Set<Reference> realizedEntityRefsToSet = NSXTSdmUtils
                  .generateGenericReferenceSDMIfNeeded(customerId, sessionUtils, groupRef.getModelKey(), PolicyGroups.FieldsEnum.REALIZEDENTITIES.getFieldName(),
                        realizedEntityRefs, policyManagerEntity.getHashKey(), currentTime, sdms);
            policyGroupCanonObject.setRealizedEntities(realizedEntityRefsToSet);
         }

         setAuditLogs(policyGroupCanonObject, groupObject);
         // Federation objects are tried only for ONPREM groups whose customer has the federation
         // flag on; the entity data is parsed again as raw JSON for createFederationObject.
         if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(policyManagerEntity.getSddcType()) && loadFederationFlag(customerId)) {
            JsonObject rawJson = new JsonParser().parse(policyManagerEntity.getEntityData()).getAsJsonObject();
            NSXGlobalGroup nsxGlobalGroup = (NSXGlobalGroup) createFederationObject(customerId, policyGroupCanonObject, policyManagerEntity, rawJson,
                  ObjectType.NSX_GBL_GROUP, logger);
            // When no global group comes back, scope type, vendor id and the global group link
            // stay as set above.
            if (nsxGlobalGroup != null) {
               nsxGlobalGroup.addSitePolicyGroup(sessionUtilsProxy.createRef(customerId, policyGroupCanonObject.getObjectGuid(), ObjectType.POLICY_GROUPS));
               policyGroupCanonObject.setScopeType(ScopeType.GLOBAL_MANAGER);
               policyGroupCanonObject.setVendorId(nsxGlobalGroup.getVendorId());
               policyGroupCanonObject.setNsxGlobalSecurityGroup(sessionUtilsProxy.createRef(customerId, nsxGlobalGroup.getObjectGuid(), ObjectType.NSX_GBL_GROUP));
               policyGroupEntity.add(nsxGlobalGroup);
            }
         }

         policyGroupEntity.add(policyGroupCanonObject);
         return policyGroupEntity;
      }
      catch (Exception e) {
         String error = String.format("Error fetching the canonical for id %s guid %s customerid %s Exception: {}",
               newObj.getVendorObject().getEntityId(), groupGuid, customerId);
         logger.error(error, e);
         // Returning null drops the base entities as well, while any SDMs already appended to sdms
         // stay in the caller's list.
         return null;
      }
   }

   /**
    * Copies the vendor group's create and last modified user and time into the canonical object's
    * audit log entities.
    */
   private void setAuditLogs(IEntity data, Group vendorObject) {
      data.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(), vendorObject.getCreateTime(),
            vendorObject.getLastModifiedUser(), vendorObject.getLastModifiedTime()));
   }
}
