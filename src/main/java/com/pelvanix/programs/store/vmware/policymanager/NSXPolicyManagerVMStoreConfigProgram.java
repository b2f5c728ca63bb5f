/*
 * Turns a virtual machine reported by a policy manager into VirtualMachineData. transform finds
 * the vCenters linked to the policy manager, parses the entity's JSON into an NSX VirtualMachine,
 * and passes it with each vCenter in turn to NSXVMMapperUtils.processVM, keeping the first
 * non-null result. The returned list therefore holds zero or one entity, and errors are logged
 * rather than rethrown.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.collect.Lists;
import com.vmware.nsx.model.VirtualMachine;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.programs.store.vmware.utils.NSXVMMapperUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;

import java.util.List;
import java.util.Set;

public class NSXPolicyManagerVMStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Set virtual Machine entity to the generated list.
     * The VM entity is processed against the vcs associated with the policy manager,
     * and the first vc that yields VM data is used.
     */
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        List<IEntity> vmEntities = Lists.newArrayList();
        logger.info("Starting transform for customerId: {}", customerId);
        PolicyManagerEntity vmEntity = (PolicyManagerEntity) newObj.getVendorObject();
        // Unlike the manager program, the id passes through extractHostname before the GUID is
        // derived.
        String managerId = CommonUtils.extractHostname(vmEntity.getManagerId());
        String managerGuid = getGuidCreator().getNSXPolicyManagerGuid(managerId);

        String vmGuid = newObj.getObjectGuid();

        logger.info("id: {}, guid: {}", vmEntity.getEntityId(), vmGuid);
        String vmEntityData = vmEntity.getEntityData();

        try {
            Reference policyManagerRef = sessionUtils.createRef(customerId, managerGuid, ObjectType.NSX_POLICY_MANAGER);
            PolicyManagerMappingFunctions mappingFunction = new PolicyManagerMappingFunctions(session);
            // vCenters come from the stored policy manager to vCenter mapping; when there are
            // none, no VM is produced.
            Set<VCManager> vcs = mappingFunction.getVCManagersForPolicy(customerId, policyManagerRef.getModelKey());
            if (NullOrEmpty.isFalse(vcs)) {
                for (VCManager vc : vcs) {
                    // The JSON is parsed again for each vCenter, so each processVM call gets its
                    // own VirtualMachine instance.
                    VirtualMachine vm = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(vmEntityData,
                            VirtualMachine.class);
                    VirtualMachineData vmData = NSXVMMapperUtils.processVM(sessionUtils, configStore, currentTime,
                            customerId, vmEntity.getHashKey(), vm, vc, TagSource.NSXT);
                    // A null result means this vCenter gave no data, so the next one is tried. The
                    // loop stops at the first match: with three vCenters where the second matches,
                    // the third is never tried.
                    if (vmData != null) {
                        vmEntities.add(vmData);
                        break;
                    }
                }
            } else {
                logger.info("No VC Manager found for Policy Manager {}", policyManagerRef.getModelKey());
            }
        } catch (Exception e) {
            String error = String.format("Error fetching the canonical for id %s guid %s customerid %s Exception: {}",
                    vmEntity.getEntityId(), vmGuid, customerId);
            logger.error(error, e);
        }

        return vmEntities;
    }

}
