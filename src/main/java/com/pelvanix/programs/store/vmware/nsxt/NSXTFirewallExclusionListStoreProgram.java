/*
 * Parses the NSX-T firewall exclude list from JSON and stores it as a FirewallExclusion per
 * manager host, expanding each member into the virtual machines it covers. Logical ports give
 * their attached VM, logical switches give the VMs on their ports, and NSGroups are resolved
 * through vnics under the linked vCenter managers. The VMs that are now excluded get their runtime
 * exclusion flag set, and VMs dropped since the last run get it cleared. The exclusion is linked
 * to the firewall config object, and one open or close event message is appended to the caller's
 * sdms list.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.ExcludeList;
import com.vmware.nsx.model.ResourceReference;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSGroup;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VMFirewallRuntimeInfo;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTFirewallExclusionListStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();

        ExcludeList vendorObject;
        try {
            // The entity data is JSON here, unlike the Base64 protobuf used for the firewall
            // config. A parse failure is logged and rethrown.
            vendorObject = mapper.readValue(nsxtEntity.getEntityData(), ExcludeList.class);
        } catch (Exception e) {
            logger.warn("Unable to parse Exclusion List from JSON data");
            throw Throwables.propagate(e);
        }

        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        // This matches the guid that the firewall config program's createExclusion refers to, so
        // both programs share one exclusion object.
        String fwExGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL_EXCLUSION", managerId);
        Set<Reference> excludedVMs = new HashSet<>();

        try {
            FirewallExclusion fwEx = (FirewallExclusion)sessionUtils.getOrCreateObject(customerId, fwExGuid, ObjectType.FIREWALL_EXCLUSION,
                    BaseCoreEntity.PropertyName._canonical.name());
            fwEx.setName("NSXT_FIREWALL_EXCLUSION");
            fwEx.setObjectGuid(fwExGuid);
            fwEx.setManager(getManagerRef(newObj,customerId));

            // A snapshot of the previous members, taken before setExclusionList replaces them. It
            // is needed further down to find VMs that have left the list.
            Set<Reference> oldExclusionList = new HashSet<>(fwEx.getExclusionList());

            //Gets the list of members from exclude list
            if (vendorObject.getMembers() != null) {
                // The graph and relationship store are only needed to resolve NSGroup members.
                ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
                EntityUtils entityUtils = new EntityUtils();
                GOVnicRelationshipStore goVnicRelationshipStore = new GOVnicRelationshipStore(session.getConfigStore());
                Set<Reference> allAssociatedManagers = Sets.newHashSet();
                // Managers reached through either edge are merged into one set, so a manager
                // linked both ways is counted once.
                allAssociatedManagers.addAll(entityUtils.getRelatedObjects(modelGraph, fwEx.getManager().getModelKey(),
                        "->computeManagers", Reference.class));
                allAssociatedManagers.addAll(entityUtils.getRelatedObjects(modelGraph,
                        fwEx.getManager().getModelKey(), "->associatedManagers", Reference.class));
                // keep only the compute managers of object type 8
                List<Reference> computeManagers = allAssociatedManagers.stream()
                        .filter(manager -> manager.getModelKey().getObjectType() == ObjectType.VC_MANAGER_VALUE)
                        .collect(Collectors.toList());

                    for (ResourceReference resRef : vendorObject.getMembers()) {
                        // Maps the NSX-T target type to the canonical entity type used in the
                        // branches below.
                        String modelType = (String) ModelConstants.nsxtTypeToCanonicalType.get(resRef.getTargetType());
                        // Member ids are scoped by manager host, in the same way as the guids of
                        // the stored ports, switches and groups.
                        String guid = VMwareModelUtils.getObjectGuid(resRef.getTargetId(), managerId);
                        if (modelType.equals(NSXTLogicalPort.ENTITY_TYPE)) {
                            // A port contributes only its attached VM; a port with no VM adds
                            // nothing.
                            NSXTLogicalPort lp = (NSXTLogicalPort) sessionUtils.get(customerId, guid, ObjectType.NSXT_LOGICAL_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (lp != null && lp.getVirtualMachine() != null) {
                                logger.debug("Adding VM {} to firewall exclusion list", lp.getVirtualMachine().getObjectGuid());
                                excludedVMs.add(lp.getVirtualMachine());

                            }
                        } else if (modelType.equals(NSXTLogicalSwitch.ENTITY_TYPE)) {
                            //add the virtual machines on the switch's ports to the exclusion list
                            NSXTLogicalSwitch ls = (NSXTLogicalSwitch) sessionUtils.get(customerId, guid, ObjectType.NSXT_LOGICAL_SWITCH, BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (ls != null) {
                                // A switch with no ports adds nothing. Each port is read by its
                                // model key, and only ports with a VM contribute.
                                for (Reference lpref : CollectionUtils.emptyIfNull(ls.getSwitchPortBases())) {
                                    NSXTLogicalPort lp = (NSXTLogicalPort) session.get(lpref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                                    if (lp != null && lp.getVirtualMachine() != null) {
                                        logger.debug("Adding VM {} to firewall exclusion list", lp.getVirtualMachine().getObjectGuid());
                                        excludedVMs.add(lp.getVirtualMachine());

                                    }
                                }
                            }
                        } else if (modelType.equals(NSGroup.ENTITY_TYPE)) {
                            // An NSGroup with no stored model key is skipped rather than failing
                            // the whole list.
                            ModelKey nsGroupMk = sessionUtils.getModelKey(customerId, guid, ObjectType.NSGROUP);
                            if (nsGroupMk == null) {
                                logger.info("NSGroup {} does not exists", guid);
                                continue;
                            }
                            // For each compute manager this collects the group's vnics, follows
                            // each vnic's virtualMachine edge and drops nulls. The set removes
                            // duplicates, so a VM with two vnics in the group, or one reached
                            // through two managers, is counted once. For example, three vnics
                            // where two belong to one VM give two VM references.
                            Set<Reference> vmRefs = computeManagers.stream().map(vc ->
                                    goVnicRelationshipStore.getAssociatedVnics(MkDOUtils.mkDO(nsGroupMk),
                                            MkDOUtils.mkDO(vc))).flatMap(Collection::stream).filter(Objects::nonNull)
                                    .map(MkDOUtils::mk).map(vnic -> (Reference) entityUtils.getRelatedObject(modelGraph, vnic,
                                            "->virtualMachine", Reference.class)).filter(Objects::nonNull)
                                    .collect(Collectors.toSet());
                            logger.info("{} vms excluded due to NSGroup {}", vmRefs.size(), nsGroupMk);
                            excludedVMs.addAll(vmRefs);
                        } else {
                            // Member types without a branch here are logged and ignored.
                            logger.warn("Unknown entity in Firewall Exclude List");
                        }

                    }
                }


            logger.info("Setting firewall exclusion list members#size() is {}", excludedVMs.size());
            // The stored list is replaced as a whole by the members resolved in this run.
            fwEx.setExclusionList(excludedVMs);
            fwEx.setExclusionType(FirewallExclusion.FirewallExclusionType.Standard);

            //set the firewall excluded flag on trackedVM
            for (Reference excludedVM : excludedVMs) {
                setExclusionFlagInVMRuntime(customerId, excludedVM, true);
            }

            //unmark old exclusion list members
            Set<Reference> vmsRemovedFromExclusionList = Sets.difference(oldExclusionList, excludedVMs);
            for (Reference nonExcludedVM : vmsRemovedFromExclusionList) {
                setExclusionFlagInVMRuntime(customerId, nonExcludedVM, false);
            }

            // Points at the firewall config object that the config store program keeps under the
            // same hostname-based guid.
            String firewallGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL", managerId);
            Reference firewallRef = ProgramUtils.createCanonicalRef(configStore, customerId, firewallGuid,
                    "com.pelvanix.model.core.NSXTFirewallConfigData.config");
            fwEx.setFirewall(firewallRef);

            // Sets the model key that matches the exclusion's guid and object type.
            fwEx.setModelKey(sessionUtils.createRef(customerId, fwExGuid, ObjectType.FIREWALL_EXCLUSION).getModelKey());

            ret.add(fwEx);

            // Exactly one open or close event message is added per transform. It must come after
            // setFirewall and setManager, because the event reads both.
            sdms.add(excludedVmFlowEvent(excludedVMs, fwEx));
            return ret;

        } catch (Exception e) {
            logger.error("Error in mapping NSXT Firewall Exclusion", e);
            throw Throwables.propagate(e);
        }

    }

    // event will be opened only if the exclusion list is not empty.
    SelfDescribingMessageDO excludedVmFlowEvent(Set<Reference> excludedVMs, FirewallExclusion fwEx) {
        if (!excludedVMs.isEmpty()) {
            final SelfDescribingMessageDO openEventSDM =
                    NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTExcludedVmFlowEvent, fwEx.getFirewall().getModelKey(),
                    Arrays.asList(fwEx.getManager().getModelKey()), fwEx.getManager().getModelKey(),
                    CustomEventInfo.OperationType.OPEN, currentTime);
            logger.info("Firewall Exclusion list {} with manager {} has {} excluded VMs. Raising an event via SDM.",
                    fwEx.getModelKey(), fwEx.getManager().getModelKey(), excludedVMs.size());
            return openEventSDM;
        } else {
            final SelfDescribingMessageDO closeEventSDM =
                    NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTExcludedVmFlowEvent, fwEx.getFirewall().getModelKey(),
                    Arrays.asList(fwEx.getManager().getModelKey()), fwEx.getManager().getModelKey(),
                    CustomEventInfo.OperationType.CLOSE, currentTime);
            logger.info("Closing any open NSXTExcludedVmFlowEvent for Firewall Exclusion List {} for manager {}.",
                    fwEx.getModelKey(), fwEx.getManager().getModelKey());
            return closeEventSDM;
        }
    }

    /**
     * Reads the VM runtime at currentTime, creates the firewall info if it is missing, sets the
     * flag and stores the runtime with change events queued. A missing runtime is only logged, and
     * exceptions are logged and swallowed, so one VM's failure does not abort the transform.
     */
    private void setExclusionFlagInVMRuntime(int customerId, Reference excludedVM, boolean value) {
        try {
            Optional<VirtualMachineRuntime> vmRuntimeOp = ConfigStoreUtils.retrieveRuntimeObject(
                    configStore, excludedVM.getModelKey(), VirtualMachineRuntime.class, currentTime);
            if (vmRuntimeOp.isPresent()) {
                VirtualMachineRuntime vmRuntime = vmRuntimeOp.get();
                VMFirewallRuntimeInfo runtimeInfo = vmRuntime.getFirewallInfo();
                if (runtimeInfo == null) {
                    runtimeInfo = new VMFirewallRuntimeInfo();
                    vmRuntime.setFirewallInfo(runtimeInfo);
                }
                logger.info("Marking vm {} firewall exclusion flag as {}", excludedVM.getObjectGuid(), value);
                runtimeInfo.setExcluded(value);
                ConfigStoreUtils.store(customerId, configStore, vmRuntime, BaseCoreEntity.PropertyName._runtime.name(), currentTime, true,
                        changeEventQueue);
            } else {
                logger.info("VM {} runtime is not found", excludedVM.getObjectGuid());
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while marking firewall exclusion flag for VM " + excludedVM.getObjectGuid(), ex);
        }

    }

}
