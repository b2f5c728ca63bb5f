/*
 * Finds the stored VirtualMachineData matching an NSX VM and merges that VM's tags into it.
 * processVM resolves the VM through an id-association entity keyed by hash key, VM type and VC
 * manager id, takes the first associated reference, and reads the VM data either from the config
 * store at a given time or from the session. mapTags then copies the external id and replaces tags
 * of one source with the NSX VM's tags, changing the object in place.
 */
package com.pelvanix.programs.store.vmware.utils;

import com.google.common.base.Optional;
import com.vmware.nsx.model.VirtualMachine;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXVMMapperUtils {

    public static VirtualMachineData processVM(
            SessionUtils sessionUtils,
            int customerId,
            String hashKey,
            VirtualMachine vm,
            VCManager vc,
            TagSource tagSource)
            throws Exception {
        // Passing a null config store and time 0 makes the lookup go through the session.
        return processVM(sessionUtils, null, 0, customerId, hashKey, vm, vc, tagSource);
    }

    public static VirtualMachineData processVM(
            SessionUtils sessionUtils,
            ConfigStore configStore,
            long currentTime,
            int customerId,
            String hashKey,
            VirtualMachine vm,
            VCManager vc,
            TagSource tagSource)
            throws Exception {
        //vm ref in session
        String idAssociationGuidForVM = IdAssociationEntity.getObjectGuid(hashKey, ObjectType.VM, vc.getManagerId());
        // A missing association, an empty association set or missing VM data each lead to a null
        // result.
        IdAssociationEntity idAssociationEntityForVM = sessionUtils.<IdAssociationEntity>get(
                customerId,
                idAssociationGuidForVM,
                ObjectType.ID_TO_ID_ASSOCIATION,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (idAssociationEntityForVM != null) {
            Set<Reference> associatedEntities = idAssociationEntityForVM.getAssociatedEntities();
            if (NullOrEmpty.isFalse(associatedEntities)) {
                // Only the first associated reference is used.
                Reference vmRef = associatedEntities.iterator().next();
                VirtualMachineData vmData = null;
                 if (configStore != null) {
                    // The canonical object is read as of currentTime; if it is absent, vmData
                    // stays null and the method returns null.
                    Optional<VirtualMachineData> vmOp = ConfigStoreUtils.retrieveCanonicalObject(
                            configStore,
                            vmRef.getModelKey(),
                            VirtualMachineData.class,
                            currentTime);
                    if (vmOp.isPresent()) {
                        vmData = vmOp.get();
                    }
                } else {
                    // The session result is cast to VirtualMachineData, so a stored VM of another
                    // class would throw ClassCastException.
                    vmData = (VirtualMachineData) sessionUtils.get(
                            customerId,
                            vmRef.getObjectGuid(),
                            ObjectType.VM,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                }
                // Tags are mapped onto the object that is returned; the method itself stores
                // nothing, so saving it is up to the caller.
                if (vmData != null) {
                    mapTags(vm, vmData, tagSource);
                    return vmData;
                }
            }
        }
        return null;
    }

    public static void mapTags(VirtualMachine vm,
                               VirtualMachineData vmData) {
        mapTags(vm, vmData, TagSource.NSXT);
    }

    public static void mapTags(VirtualMachine vm,
                               VirtualMachineData vmData,
                               TagSource tagSource) {
        // The external id is overwritten with the NSX value, even when that value is null.
        vmData.setExternalId(vm.getExternalId());
        /*
        Replace tags of the given source in VirtualMachineData with the VM's tags
         */
        List<GenericTag> vcTags = vmData.getTags().stream()
                .filter(tag -> tag.getSource() != tagSource)
                .collect(Collectors.toList());
        // vmData.getTags() must not be null here. Example: stored tags [VC a, NSXT b] and NSX tags
        // [x, y] with source NSXT give [VC a, NSXT x, NSXT y]; tag b is dropped.
        List<GenericTag> tagsList = new ArrayList<>();
        tagsList.addAll(vcTags);
        tagsList.addAll(NSXTagMapperUtils.genericTagList(vm.getTags(), tagSource));
        vmData.setTags(tagsList);
    }

}
