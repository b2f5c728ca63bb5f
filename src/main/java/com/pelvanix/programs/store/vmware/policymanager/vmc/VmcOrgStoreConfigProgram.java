/*
 * Builds or updates a VMC Org entity from a base64-encoded VMCOrg protobuf, keyed on the org id.
 * SDDC group references are made from GUIDs. The old and new group sets go through InventoryUtils,
 * and any change message is added to sdms before the stored set is replaced. SDDC references come
 * from association lookups instead, and ids with no association are skipped. On any exception the
 * error is logged and an empty list is returned.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.policyManager.VMCOrg;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.vmc.core.Org;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transform the VMC Organization message into the Org entity with references to its sddc groups and sddcs.
 */
public class VmcOrgStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        final PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        // The manager id is reduced to its host name, and here it is used only in the log line
        // below.
        final String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());

        logger.info("Transforming entityType={}, entityId={}, managerId={} for customerId={}", newObj.getVendorObject().getEntityType(),
                newObj.getVendorObject().getEntityId(), managerId, customerId);

        try {

            final VMCOrg orgMessage = VMCOrg.parseFrom(Base64.getDecoder().decode(policyManagerEntity.getEntityData()));
            // The org id fills both key parts of the GUID, because an org has no separate owner
            // account.
            final String orgGuid = getGuidCreator().createGuid(ObjectType.VMC_ORG, orgMessage.getOrgId(), orgMessage.getOrgId());
            final Org orgEntity = (Org) sessionUtils.getOrCreateObject(customerId, orgGuid, ObjectType.VMC_ORG, BaseCoreEntity.PropertyName._canonical.name());
            orgEntity.setVendorId(orgMessage.getOrgId());
            orgEntity.setName(orgMessage.getOrgName());
            Set<Reference> sddcGroups = new HashSet<>();
            for (String groupId : orgMessage.getSddcGroupIdsList()) {
                // The group GUID is keyed on (org id, group id), the same key the SDDC group
                // program uses for its entity, so these references reach those groups.
                final String sddcGroupGuid = getGuidCreator().createGuid(ObjectType.VMC_SDDC_GROUP, orgMessage.getOrgId(), groupId);
                sddcGroups.add(sessionUtils.createRef(customerId, sddcGroupGuid, ObjectType.VMC_SDDC_GROUP));
            }
            final InventoryUtils inventoryUtils = new InventoryUtils(session);
            // The stored groups are copied before setSddcGroups runs, so the change message
            // compares the previous set with the new one.
            final SelfDescribingMessageDO inventoryChangeSDM = inventoryUtils.getInventoryChangeSDM(new HashSet<>(orgEntity.getSddcGroups()),
                    sddcGroups, VmcOrgStoreConfigProgram.class.getName());
            if (inventoryChangeSDM != null)
                sdms.add(inventoryChangeSDM);

            orgEntity.setSddcGroups(sddcGroups);

            Set<Reference> sddcRefs = new HashSet<>();
            EntityAssociationService entityAssociationService = new EntityAssociationService(session);
            for (String sddcId : orgMessage.getSddcsIdsList()) {
                // SDDCs are resolved through existing associations scoped by org id, not built
                // from GUIDs, so an SDDC not yet stored is left out. No change message is produced
                // for the SDDC set.
                Set<Reference> sddcs = entityAssociationService.getAssociatedReferences(customerId, sddcId, ObjectType.VMC_SDDC, orgMessage.getOrgId());
                if(!sddcs.isEmpty())
                    sddcRefs.add(CommonUtils.firstAndOnlyOf(sddcs));
            }
            orgEntity.setSddcs(sddcRefs);

            // Success returns a one-element immutable list; the failure path falls through to an
            // empty list.
            return Collections.singletonList(orgEntity);
        } catch (Exception ex) {
            logger.error("Error transforming VMC Org DTO object for entity {}.", policyManagerEntity.getEntityId(), ex);
        }

        return Collections.emptyList();
    }

}
