/*
 * Builds the single standard firewall exclusion record for an NSX manager from the manager's
 * exclude-list configuration, and keeps each affected VM's runtime exclusion flag in step with it.
 * doMap reuses the stored record and resolves the vCenter paired with the NSX manager. It turns
 * each excluded member into a canonical reference and replaces the record's list. It then sets the
 * flag to true on every listed VM, and to false on VMs that were listed before but are not now.
 * The record also gets a reference to the manager's firewall configuration.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VMFirewallRuntimeInfo;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.FirewallStandardExclusionEntity;
import com.pelvanix.model.vmware.nsx.v4_0.ExcludeListConfiguration;
import com.pelvanix.model.vmware.nsx.v4_0.ExcludeMember;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.VshieldAppConfigurationEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirewallStandardExclusionListStoreProgram extends
		BaseNsxStoreConfigProgram<FirewallStandardExclusionEntity, FirewallExclusion> {

	@Override
	protected void doMap(FirewallStandardExclusionEntity coreObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		// Collects the references built from the current configuration; as a set, a member listed
		// twice yields a single reference.
		Set<Reference> excludedVMs = new HashSet<>();

		//Re-use the object from store
		FirewallExclusion fwEx = coreObj.getDataObject();
		fwEx.setName("nsx-firewall-standard-exclusion");
		// The name and GUID depend only on the NSX manager id, so every run for a manager
		// addresses the same record; getOrCreateDataEntityInstance builds the same GUID.
		fwEx.setObjectGuid(VMwareModelUtils.getObjectGuid("nsx-firewall-standard-exclusion",
				coreObj.getVendorObject().getManagerId()));

		//Capture all exclusions for removals
		Set<Reference> oldExclusionList = new HashSet<>(fwEx.getExclusionList());

		VshieldAppConfigurationEntity entity = coreObj.getVendorObject();
		ExcludeListConfiguration configuration = entity.getEntity().getExcludeListConfiguration();

		String nsxManagerId = coreObj.getVendorObject().getManagerId();

		storeManagerRef(coreObj, customerId);

		VmwareUtils vmwareUtils = new VmwareUtils(session);
		String vcManagerId = null;
		try {
			// The VC manager id is needed because member GUIDs are built from the member's object
			// id and the VC manager id, not the NSX manager id.
			Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
			if (!vcManagerOptional.isPresent()) {
				logger.error("Could not find vc manager for nsx manager {}", nsxManagerId);
				// Without a paired VC the method stops after storeManagerRef has run: the name and
				// GUID are set, but the exclusion list, VM flags and firewall reference keep their
				// previous values.
				return;
			} else {
				vcManagerId = vcManagerOptional.get().getManagerId();
			}
		} catch (Exception e) {
			logger.error("Failed to get VC for NSX {}", nsxManagerId);
			// A failed lookup is handled the same way as a missing VC.
			return;
		}

		if (configuration != null && configuration.getExcludeMember() != null) {
			for (ExcludeMember member : configuration.getExcludeMember()) {
				Member memberData = member.getMember();
				if (memberData != null) {
					// A member whose object type has no canonical mapping gives null and is left
					// out of the list.
					Reference reference = buildReference(memberData, customerId, vcManagerId);
					if (reference != null) {
						excludedVMs.add(reference);
					}
				}
			}
		}

		logger.info("Setting firewall exclusion list members#size() is {}", excludedVMs.size());

		fwEx.setExclusionList(excludedVMs);
		fwEx.setExclusionType(FirewallExclusion.FirewallExclusionType.Standard);

		// Every currently excluded VM is written as excluded, even if it was already excluded
		// before.
		for (Reference excludedVM : excludedVMs) {
			setExclusionFlagInVMRuntime(customerId, excludedVM, true);
		}

		//Set exclusion flag to false for vms removed from exclusion list
		Set<Reference> vmsRemovedFromExclusionList = Sets.difference(oldExclusionList, excludedVMs);
		// Sets.difference is a live view of old minus new. oldExclusionList is a separate copy
		// taken before setExclusionList, so it still holds the prior members. Example: old {A, B}
		// and new {B, C} mark B and C true above, and A false here.
		for (Reference nonExcludedVM : vmsRemovedFromExclusionList) {
			setExclusionFlagInVMRuntime(customerId, nonExcludedVM, false);
		}

		// The GUID of the firewall configuration is built from a fixed prefix and the NSX manager
		// id.
		String firewallGuid = VMwareModelUtils.getObjectGuid("NSX_FIREWALL", nsxManagerId);

		Reference firewallRef = ProgramUtils.createCanonicalRef(configStore, customerId, firewallGuid,
				FirewallConfigData.ENTITY_TYPE);

		fwEx.setFirewall(firewallRef);
	}

	/**
	 * Loads the VM's runtime as of currentTime, creates its firewall info if it is absent, sets
	 * the excluded flag and stores the runtime under the _runtime property group. A VM with no
	 * stored runtime is only logged. Exceptions are logged and swallowed, so one VM's failure does
	 * not stop the loops in doMap.
	 */
	private void setExclusionFlagInVMRuntime(int customerId, Reference excludedVM, boolean value) {
		try {
			Optional<VirtualMachineRuntime> vmRuntimeOp = ConfigStoreUtils.retrieveRuntimeObject(configStore,
					excludedVM.getModelKey(), VirtualMachineRuntime.class, currentTime);

			if (vmRuntimeOp.isPresent()) {
				VirtualMachineRuntime vmRuntime = vmRuntimeOp.get();
				VMFirewallRuntimeInfo runtimeInfo = vmRuntime.getFirewallInfo();
				if (runtimeInfo == null) {
					runtimeInfo = new VMFirewallRuntimeInfo();
					vmRuntime.setFirewallInfo(runtimeInfo);
				}

				logger.info("Marking vm {} firewall exclusion flag as {}", excludedVM.getObjectGuid(), value);

				runtimeInfo.setExcluded(value);

				ConfigStoreUtils.store(customerId, configStore, vmRuntime,
						BaseCoreEntity.PropertyName._runtime.name(), currentTime, true, changeEventQueue);
			} else {
				logger.info("VM {} runtime is not found", excludedVM.getObjectGuid());
			}
		} catch (Exception ex) {
			logger.error("Exception occurred while marking firewall exclusion flag for VM " + excludedVM.getObjectGuid(), ex);
		}
	}

	/**
	 * Maps the NSX member type to a canonical type and builds a reference from the member's object
	 * id and the given manager id; an unmapped type returns null.
	 */
	private Reference buildReference(Member member, int customerId, String managerId) {

		String type = ModelConstants.nsxVcTypeToCanonicalType.get(member.getObjectTypeName());

		if (type != null) {
			return ProgramUtils.createCanonicalRef(configStore, customerId,
					VMwareModelUtils.getObjectGuid(member.getObjectId(), managerId), type, member.getName());
		}
		return null;
	}

	@Override
	protected FirewallStandardExclusionEntity createCoreEntityInstance() {
		return new FirewallStandardExclusionEntity();
	}

	@Override
	protected FirewallExclusion getOrCreateDataEntityInstance(FirewallStandardExclusionEntity coreObj,
															  int customerId) {

		// A previously stored record is reused so that its exclusion list survives for the removal
		// diff; only when none exists is a new one created with the manager-specific GUID.
		FirewallExclusion obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if( obj != null ) {
			return obj;
		}

		FirewallExclusion fwEx = new FirewallExclusion();
		fwEx.setObjectGuid(VMwareModelUtils.getObjectGuid("nsx-firewall-standard-exclusion",
				coreObj.getVendorObject().getManagerId()));

		return fwEx;
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}
}
