/*
 * Fills the runtime membership of an NSX security tag by turning the tag's member list into
 * references to vCenter objects. The constructor sets the vendor id from the vendor entity; map
 * sets the name to the object guid, finds the vCenter paired with the tag's NSX manager, and
 * rebuilds the member set from each member's object id and vCenter type.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.SecurityTagRuntimeEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTagMemberBasicInfoListEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityTagRuntimeMapper extends AbstractModelObjectMapper<SecurityTagRuntimeEntity> {

   public final Logger logger = LoggerFactory.getLogger(getClass());

   public SecurityTagRuntimeMapper(final SecurityTagRuntimeEntity coreObj,
            final ISession session, int customerId, ListeningExecutorService executor) {
      super(coreObj, session, customerId, executor);
      ((SecurityTagRuntime) coreObj.getDataObject())
               .setVendorId(((SecurityTagMemberBasicInfoListEntity) coreObj.getVendorObject())
                        .getEntityId());
   }

   @Override
   public void map() {
      logger.info("Mapping data from vendor object {} type {} ",
               coreObj.getObjectGuid(), coreObj.getEntityType());
      SecurityTagMemberBasicInfoListEntity vendorObj =
               (SecurityTagMemberBasicInfoListEntity) coreObj.getVendorObject();
      SecurityTagRuntime dataObj = (SecurityTagRuntime) coreObj.getDataObject();
      // The runtime object has no name of its own, so its guid is used.
      dataObj.setName(dataObj.getObjectGuid());
      try {
         final VmwareUtils vmwareUtils = new VmwareUtils(this.session);
         final Optional<VCManager> vcOp =
                  vmwareUtils.getVCForNSX(this.customerId, vendorObj.getManagerId());
         // With no paired vCenter the method returns before the member set is reset, so any
         // existing members remain unchanged.
         if (!vcOp.isPresent()) {
            logger.warn("No VC Manager for NSX Manager {} ", dataObj.getModelKey());
            return;
         }
         final VCManager vc = vcOp.get();
         // Members are rebuilt from scratch on each run; a null entity leaves the set empty.
         dataObj.setMembers(Sets.newHashSet());
         if (vendorObj.getEntity() != null) {
            final List<Member> memberInfos = vendorObj.getEntity().getBasicinfo();
            for (final Member memberInfo : memberInfos) {
               // Member guids are scoped to the vCenter manager id, not the NSX manager id, so
               // they match the objects inventoried from that vCenter.
               final String guid = VMwareModelUtils.getObjectGuid(
                        memberInfo.getObjectId(), vc.getManagerId());
               logger.debug("Adding translated member {} to security tag runtime {}",
                            guid, dataObj.getModelKey());
               final String entityType =
            		   ModelConstants.vcTypeToCanonicalType.get(memberInfo.getObjectTypeName());
               // Members whose vCenter type has no canonical mapping are skipped rather than
               // failing the run.
               if (entityType != null)
               {
                  dataObj.addTranslatedMember(sessionUtils
                        .createRef(this.customerId, guid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(entityType))));
               }
            }
         } else {
            logger.info("No members found for security tag {}", dataObj.getModelKey());
         }
      } catch (final Exception e) {
         final String message = String.format(
                  "Error in processing Security Tag [%s] Error [%s] ", dataObj.getObjectGuid(), e);
         logger.error(message);
         // Throwables.propagate always throws, so the error reaches the caller after it is logged.
         Throwables.propagate(e);
      }
   }
}
