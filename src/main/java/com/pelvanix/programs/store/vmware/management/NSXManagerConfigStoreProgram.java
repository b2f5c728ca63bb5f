/*
 * Turns a vendor NSX manager record into the stored NSXManager data object and links it to related
 * objects: its vCenter manager, firewall, appliances, management domain, and the VM that holds its
 * IP address. doMap runs the flow in order. It copies fields, builds and stores references, and
 * queues generic-reference updates for the VM's host and pnics in sdms. It then converts segment
 * ranges and passes the universal ones to updateRoleAndManagerGroupInfo, which creates, rebuilds,
 * extends or deletes an NSXManagerGroupInfo found by IP lookup. The associatedManagers set
 * collects the vCenter reference and any secondary manager references along the way and is written
 * last by updateIdAssociation, so that call must stay after the role update.
 */
package com.pelvanix.programs.store.vmware.management;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.ManagerRoleInfo;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.VmwareManagementDomain;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerEntity;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.SegmentRange;
import com.pelvanix.model.vmware.nsx.v4_0.IpV6Address;
import com.pelvanix.model.vmware.nsx.v4_0.NSXClusterInfo;
import com.pelvanix.model.vmware.nsx.v4_0.SegmentRanges;
import com.pelvanix.model.vmware.nsx.v4_0.UniversalSyncRole;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.ManagerInventoryMapper;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Store program for NSX managers that fills in the hooks of the vmware store base class, with
 * doMap doing the mapping and doStoreDataObject guarding the store.
 */
public class NSXManagerConfigStoreProgram extends BaseVmwareStoreConfigProgram<NSXManagerEntity, NSXManager>
{

	/**
	 * Returns without mapping when managerId is null, or when fqdn and ipAddress are both null.
	 * Failures while finding the vCenter, building the appliances ref or linking the VM are logged
	 * and skipped. Failures while storing the manager group or the id association are rethrown.
	 */
	@Override
	protected void doMap(NSXManagerEntity entity, int customerId, List<SelfDescribingMessageDO> sdms)
	{
		// Starts as null, which is why the result of getVCByIPorFQDN is checked for null as well
		// as for isPresent.
		Optional<VCManager> nsxVCManager = null;
		ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(this.configStore, dataModel);

		NSXManager manager = (NSXManager) entity.getDataObject();
		com.pelvanix.model.vmware.nsx.v4_0.NSXManager vendor = (com.pelvanix.model.vmware.nsx.v4_0.NSXManager) entity.getVendorObject();
		
		logger.info("Received NSXManager info, ipAddress [{}] fqdn [{}] vcIp [{}]", vendor.getIpAddress(), vendor.getFqdn(),
				vendor.getVcHostname());
		// An early return leaves the data object without a guid when it is new, and
		// doStoreDataObject then refuses to store it.
		if(vendor.getManagerId() == null) {
		    logger.error("No Manager Id");
		    return;
		}
		
        if (vendor.getFqdn() == null && vendor.getIpAddress() == null)
        {
            logger.error("Both fqdn and ipAddress are not set in NSXManager object, not mapping..");
            return;
        }

		VmwareUtils vmwareUtils = new VmwareUtils(session);

		// One hostname-derived value serves as guid, name and managerId. The firewall and
		// appliances guids below are derived from it too, so all of them change together if this
		// extraction changes.
		String managerId = CommonUtils.extractHostname(vendor.getManagerId());
		manager.setObjectGuid(managerId);
		manager.setName(managerId);
		manager.setManagerId(managerId);

		manager.setFqdn(vendor.getFqdn());
		manager.setIpAddress(vendor.getIpAddress());
		manager.setVcHostname(vendor.getVcHostname());
		// Inventory is looked up by the NSX_MANAGER object type and the same managerId used as the
		// guid.
		manager.setInventorySet(inventoryMapper.map(customerId,  ObjectType.NSX_MANAGER, managerId));
		VendorInfo vendorInfo = new VendorInfo(); 
		vendorInfo.setVendor(VendorType.vmware.getVendorName());
		manager.setManagerInfo(vendorInfo);
		
		manager.setVersion(vendor.getVersion());

        // The explicit null clears an IPv6 address kept on a previously stored object, because
        // getOrCreateDataEntityInstance may return the old data object.
        IpV6Address ipV6AddrObj = vendor.getIpV6Address();
        if (ipV6AddrObj == null)
        {
            manager.setIpV6Address(null);
        }
        else
        {
            manager.setIpV6Address(com.pelvanix.model.core.IpV6Address
                    .create(ipV6AddrObj.getIpAddress(), ipV6AddrObj.getPrefixLength()));
        }	

		// Set Firewall in NSX manager's firewall field.
		String firewallGuid = VMwareModelUtils.getObjectGuid("NSX_FIREWALL", managerId);
		// Canonical reference to the firewall object whose guid comes from the "NSX_FIREWALL"
		// prefix plus managerId.
		Reference firewallRef = ProgramUtils.createCanonicalRef(this.configStore, customerId, firewallGuid,
				FirewallConfigData.ENTITY_TYPE);
		manager.setFirewall(firewallRef);

		// If the management domain for the VC hostname is already present, fetch it,
		// else create a new empty one, and save it in NSXManager
		Set<Reference> associatedManagers = new HashSet<>();
		// The same creator is reused after the VM step to add this manager's reference to the
		// domain fetched here.
		ManagementDomainCreator creator = new ManagementDomainCreator(configStore, customerId, this.changeEventQueue);
		// Keyed by the vCenter hostname, so NSX managers reporting the same vcHostname share one
		// management domain.
		VmwareManagementDomain managementDomain = creator.createORGetVmwareManagementDomain(manager.getVcHostname(), currentTime);

        manager.setManagementDomain(Reference.createCanonicalRef(managementDomain));

		// associate VC for this NSX manager
		Reference nsxManagerRef = ProgramUtils.createRef(this.configStore, customerId, manager.getObjectGuid(),
				ObjectType.NSX_MANAGER.getNumber(), manager.getName());
		// Stays null when no vCenter matches or the lookup fails. It is then passed on as a null
		// vcManager in this manager's role info.
		Reference vcManagerRef = null;
		try
		{

			// When a vCenter matches, the link goes both ways. The manager points at the VC, and
			// the VC gets this manager both as nsxManager and as an associated manager. The VC is
			// then stored, and its ref is added to associatedManagers for the id association.
			nsxVCManager = vmwareUtils.getVCByIPorFQDN(customerId, manager.getVcHostname());
			if (nsxVCManager != null && nsxVCManager.isPresent())
			{
				VCManager vcManager = nsxVCManager.get();
				vcManagerRef = new Reference(vcManager.getModelKey());
				manager.setManager(vcManagerRef);
				vcManager.setNsxManager(nsxManagerRef);
				vcManager.addAssociatedManager(nsxManagerRef);
				// Save the VC manager
				ConfigStoreUtils.store(vcManager.getModelKey(), this.configStore, vcManager,
						BaseCoreEntity.PropertyName._canonical.name(), this.currentTime, true, this.changeEventQueue);
				associatedManagers.add(vcManagerRef);
			}
		}
		catch (Exception e)
		{
			// Mapping goes on without a vCenter link, so manager and role info carry no VC
			// reference.
			logger.error("Failed to get VC manager NSX Manager {} {}", managerId, vendor.getVcHostname(), e);
		}

		try
		{
			// Guid comes from the NSX_APPLIANCES type name plus managerId. If creation fails, the
			// appliances field keeps whatever the data object already held, and that value is what
			// the VM receives below.
			Reference ref = this.sessionUtils.createRef(customerId, 
					VMwareModelUtils.getObjectGuid(ObjectType.NSX_APPLIANCES.name(), managerId), ObjectType.NSX_APPLIANCES); 
			manager.setAppliances(ref);
		}
		catch (Exception e)
		{
			logger.error(
					String.format("Failed to create appliances reference for customer %d Manager %s", customerId, managerId),
					e);
		}
	
		// Link the nsx manager with the VM that has its ip address
		if (!ProgramUtils.isIpAddressEmpty(vendor.getIpAddress()))
		{
			try
			{
				// A null model key means no VM matched the IP, so the manager gets no VM link and
				// no host or pnic updates.
				ModelKey modelKey = ProgramUtils.getVMByIp(customerId, configStore, vendor.getIpAddress(),
						this.currentTime, new HashMap<>());
				if (modelKey != null)
				{
					manager.setVm(new Reference(modelKey));
					// Canonical reference to this manager, added as a role on the VM and sent as
					// the device key in the host and pnic updates.
					Reference managerRef = ProgramUtils.createRef(this.configStore, customerId, ((NSXManager)entity.getDataObject()).getObjectGuid(), NSXManager.ENTITY_TYPE,
							BaseCoreEntity.PropertyName._canonical.name());
					VirtualMachineData vm = (VirtualMachineData)session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
					if(vm != null){
						logger.info("Adding role {} to vm {}", managerRef.getModelKey(), vm.getModelKey());
						// The VM gets this manager as a role and the manager's appliances
						// reference, then is stored before the host and pnic update messages are
						// built.
						vm.addRole(managerRef);
						vm.setAppliance(manager.getAppliances());
						ConfigStoreUtils.store(customerId, this.configStore, vm,
								BaseCoreEntity.PropertyName._canonical.name(), this.currentTime, true, this.changeEventQueue);
						
						//Update the host and pnics
						ModelKey hostMk = vm.getHost() != null ? vm.getHost().getModelKey() : null;
						
						// hostMk may be null when the VM has no host; it is passed to
						// getGenericRefSdm as is. The message adds the manager key to the host's
						// managementDevices field, and a null result is only logged.
						if(vm.getModelKey()!=null){
							//Add ManagerRefs inside Host 
							SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(hostMk,
									Lists.newArrayList(managerRef.getModelKey()), vm.getModelKey().getCustomerId(), "managementDevices", session,
									FieldUpdateData.ActionTypeEnum.ADD, "com.pelvanix.model.update.managementHostFieldRef");
							if(sdm != null){
								sdms.add(sdm);
							}else{
								logger.error("Couldn't get Generic Ref Sdm to add managementDeviceMks to host - {}",hostMk );
							}
						}
						
						
						//add manager refs inside pnics
						NSXProgramUtils.addGenericRefSdmToAddDeviceRefToPnic(vm, managerRef.getModelKey(), customerId, session, sdms);
				        
					}
				}
			}
			catch (Exception e)
			{
				logger.error("Failed to get NSX Manager VM from config store", e);
			}
		}

		//Update management Domain
		creator.addManagerRef(managementDomain, nsxManagerRef, currentTime);

        // Mgr Role info
        Set<SegmentRange> usr = new HashSet<>();
        // Each vendor range is copied with begin and end narrowed to int. isIsUniversal true gives
        // MULTI_MANAGER and also adds the range to usr; false gives SINGLE_MANAGER. When it is
        // null, no scope is set and the range goes only to sr. Example: [5000-5999 universal,
        // 6000-6999 not universal] puts both in sr and only the first in usr.
        SegmentRanges segmentRanges = vendor.getSegmentRanges();
        if (segmentRanges != null && segmentRanges.getSegmentRange().size() > 0)
        {
            logger.info("Setting Segment Ranges {} for mgr {}", segmentRanges, manager.getObjectGuid());
            Set<SegmentRange> sr = new HashSet<>();
            for (com.pelvanix.model.vmware.nsx.v4_0.SegmentRange segRange : segmentRanges.getSegmentRange())
            {
                SegmentRange range = new SegmentRange();
                range.setStart(segRange.getBegin().intValue());
                range.setEnd(segRange.getEnd().intValue());
                if (segRange.isIsUniversal() != null)
                {
                    range.setScopeType(
                            segRange.isIsUniversal().booleanValue() ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);
                    if (segRange.isIsUniversal()) usr.add(range);
                }
                sr.add(range);
            }
            // Only reached with at least one range. With a null or empty list the setter is
            // skipped, so ranges already on a previously stored object remain.
            manager.setSegmentRanges(sr);
        }
        else
        {
            logger.info("No Segment Range available mgr {}", manager.getObjectGuid());
        }

        // Without cluster info the role and group stay as stored, and associatedManagers holds at
        // most the vCenter reference.
        NSXClusterInfo nsxClusterInfo = vendor.getNsxClusterInfo();
        if (nsxClusterInfo != null)
        {
            updateRoleAndManagerGroupInfo(customerId, nsxManagerRef, vcManagerRef, manager, nsxClusterInfo, vendor.getIpAddress(), usr,
                associatedManagers);
        }

        // Called last so the association also includes secondary manager references added during
        // the role update.
        updateIdAssociation(customerId, manager, associatedManagers);
    
	}

    /**
     * Builds an association entity whose guid comes from the manager guid and whose name equals
     * that guid, holding associatedManagers. The manager gets a reference to it before it is
     * stored. Any failure is logged and rethrown unchecked by Throwables.propagate even without a
     * throw keyword.
     */
    private void updateIdAssociation(int customerId, NSXManager manager, Set<Reference> associatedManagers)
    {
        String managerId = manager.getObjectGuid();
        IdAssociationEntity managerAssociationEntity = new IdAssociationEntity();
        managerAssociationEntity.setObjectGuid(NSXManager.getManagerAssociationGuid(managerId));
        managerAssociationEntity.setName(managerAssociationEntity.getObjectGuid());
        managerAssociationEntity.setAssociatedEntities(associatedManagers);
        try
        {
            manager.setManagerAssociation(sessionUtils.createRef(customerId, managerAssociationEntity.getObjectGuid(), ObjectType.ID_TO_ID_ASSOCIATION));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), managerAssociationEntity, debugContext);

        }
        catch (Exception e)
        {
            logger.error(String.format("Error in updating id association for %s", managerId), e);
            Throwables.propagate(e);
        }
    }

    /**
     * Sets the manager's role from the cluster's universal sync role and keeps the
     * NSXManagerGroupInfo in line with it. Primaries own and rebuild the group, secondaries join
     * the group of their primary, and standalone or transit managers drop the group, deleting it
     * when they were primary before.
     */
    private void updateRoleAndManagerGroupInfo(int customerId, Reference nsxManagerRef, Reference vcManagerRef, NSXManager manager, NSXClusterInfo nsxClusterInfo,
        String ipAddress, Set<SegmentRange> usr, Set<Reference> associatedManagers) 
    {
        // Read before the switch overwrites them, so deleteNSXManagerGroup acts on the role and
        // group from before this update.
        ManagerRoleType storedRole = manager.getRole();
        Reference storedNSXManagerGroup = manager.getNsxManagerGroup();
        UniversalSyncRole role = nsxClusterInfo.getRole();
        ManagerRoleType newRole = ManagerRoleType.getManagerRoleType(role.getRole());
        switch (newRole)
        {
        // Deletes the group only if this manager was previously PRIMARY, then clears the role's
        // group link.
        case STANDALONE:
            deleteNSXManagerGroup(customerId, storedRole, storedNSXManagerGroup);
            manager.setRole(newRole);
            manager.setNsxManagerGroup(null);
            break;
        case PRIMARY:
            // Finds an existing group through any role info whose IP equals this manager's IP. A
            // new group gets a random UUID guid and the class simple name as its name. An existing
            // group is emptied and rebuilt, so secondaries that are no longer reported drop out of
            // it.
            NSXManagerGroupInfo nsxManagerGroupInfo = getNSXManagerGroupBasedOnIp(customerId, ipAddress);
            if (nsxManagerGroupInfo == null) {
                nsxManagerGroupInfo = new NSXManagerGroupInfo();
                nsxManagerGroupInfo.setObjectGuid(UUID.randomUUID().toString());
                nsxManagerGroupInfo.setName(NSXManagerGroupInfo.class.getSimpleName());
            } else {
                nsxManagerGroupInfo.setManagerRoleInfos(Sets.newHashSet());
                nsxManagerGroupInfo.setManagers(Sets.newHashSet());
            }
            // Secondaries arrive as IPs and are resolved against stored managers by
            // getManagerRoleInfo, which also fills managerRef with their references.
            List<String> secondayNSXList = nsxClusterInfo.getSecondayNSXList();
            Set<ManagerRoleInfo> managerRoleInfos =  new HashSet<>();
            Set<Reference> managerRef = new HashSet<>();
            ManagerRoleInfo managerRoleInfo = new ManagerRoleInfo();
            managerRoleInfo.setRole(newRole);
            managerRoleInfo.setManager(nsxManagerRef);
            managerRoleInfo.setVcManager(vcManagerRef);
            managerRoleInfo.setIpAddress(ipAddress);
            managerRoleInfos.add(managerRoleInfo);
            if (NullOrEmpty.isFalse(secondayNSXList))
            {
                managerRoleInfos.addAll(getManagerRoleInfo(customerId, secondayNSXList, managerRef)); 
            }
            associatedManagers.addAll(managerRef);
            managerRef.add(nsxManagerRef);
            nsxManagerGroupInfo.setManagerRoleInfos(managerRoleInfos);
            // The group carries the universal ranges collected in doMap, replacing any it held
            // before.
            nsxManagerGroupInfo.setUniversalSegmentRanges(usr);
            nsxManagerGroupInfo.setManagers(managerRef);
            try
            {
                ConfigStoreUtils.store(customerId, configStore, nsxManagerGroupInfo, BaseCoreEntity.PropertyName._canonical.name(), currentTime,
                    true, changeEventQueue);
                // The group reference is set only after a successful store; a store failure is
                // rethrown and the role is left unchanged.
                manager.setNsxManagerGroup(Reference.createCanonicalRef(nsxManagerGroupInfo));
            }
            catch (Exception e)
            {
                logger.error("Failed to store NSXManagerGroupInfo for primary NSX {} at time {}: {}",
                        nsxManagerRef.getModelKey(), currentTime, e.getMessage(), e);
                throw Throwables.propagate(e);
            }
            manager.setRole(newRole);
            break;
        case SECONDARY:
            // Looks the group up by the primary's IP from cluster info, which matches the IP the
            // primary recorded in its own role info.
            NSXManagerGroupInfo nsxMgrGroupInfo = getNSXManagerGroupBasedOnIp(customerId, nsxClusterInfo.getPrimaryNSX());
            // If there is no NSX Managers Group present with primary nsx
            // ip, the group is not updated for secondaries.
            if (nsxMgrGroupInfo != null) {
                manager.setNsxManagerGroup(Reference.createCanonicalRef(nsxMgrGroupInfo));
                // Keep adding manager into Role Infos, when manager of secondary role adds.                    
                ManagerRoleInfo mri = new ManagerRoleInfo();
                mri.setRole(newRole);
                mri.setManager(nsxManagerRef);
                mri.setVcManager(vcManagerRef);
                mri.setIpAddress(ipAddress);
                // The group's sets are copied into new sets, this manager's role info and
                // reference are added, and the new sets replace the old ones before the store.
                Set<ManagerRoleInfo> mriSet = new HashSet<>(nsxMgrGroupInfo.getManagerRoleInfos());
                Set<Reference> mgrRef = new HashSet<>(nsxMgrGroupInfo.getManagers());
                mriSet.add(mri);
                mgrRef.add(nsxManagerRef);
                nsxMgrGroupInfo.setManagerRoleInfos(mriSet);
                nsxMgrGroupInfo.setManagers(mgrRef);
                try {
                    ConfigStoreUtils.store(customerId, configStore, nsxMgrGroupInfo, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true,
                            changeEventQueue);
                } catch (Exception e) {
                    logger.error("Failed to store NSXManagerGroupInfo for primary NSX {} at time {}: {}",
                            nsxManagerRef.getModelKey(), currentTime, e.getMessage(), e);
                    throw Throwables.propagate(e);
                }
            }
            // Reached whether or not a group was found. When none was found, the manager's group
            // reference keeps its previous value.
            manager.setRole(newRole);
            break;
        // Handled exactly like STANDALONE.
        case TRANSIT:
            deleteNSXManagerGroup(customerId, storedRole, storedNSXManagerGroup);
            manager.setNsxManagerGroup(null);
            manager.setRole(newRole);
            break;
        // Unknown roles are only logged; the stored role and group reference stay unchanged.
        default:
            logger.error("Invalid role got for NSX Manager {}", role.getRole());
            break;
        }
    }

    /**
     * Deletes only when the previous role was PRIMARY and a group reference exists, so a secondary
     * changing role never removes its primary's group. Deletion failures are rethrown.
     */
    private void deleteNSXManagerGroup(int customerId, ManagerRoleType storedRole, Reference storedNSXManagerGroup) {
        if (storedRole.equals(ManagerRoleType.PRIMARY) && storedNSXManagerGroup != null)
        {
            try
            {
                ConfigStoreUtils.delete(customerId, this.configStore, storedNSXManagerGroup.getModelKey(), BaseCoreEntity.PropertyName._canonical.name(), currentTime, true);
            }
            catch (Exception e)
            {
                logger.error("Failed to delete NSXManagerGroupInfo for guid {} at time {}: {}",
                        storedNSXManagerGroup.getObjectGuid(), currentTime, e.getMessage(), e);
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Scans every latest NSX_MANAGER_GROUP for the customer at currentTime and returns the first
     * group with any role info whose IP equals ipAddress. With several matches the iteration order
     * decides. A null ipAddress never matches, because equals(null) is false. Retrieval failures
     * are rethrown.
     */
    private NSXManagerGroupInfo getNSXManagerGroupBasedOnIp(int customerId,
            String ipAddress) {
        try {
            Iterable<NSXManagerGroupInfo> nsxManagerGroups = ConfigStoreUtils.retrieveAllLatestAt(
                    configStore, BaseCoreEntity.PropertyName._canonical.name(),
                    ObjectType.NSX_MANAGER_GROUP.getNumber(), NSXManagerGroupInfo.class, currentTime, customerId);

            if (NullOrEmpty.isFalse(nsxManagerGroups)) {
                for (NSXManagerGroupInfo nsxManagerGroupInfo : nsxManagerGroups) {
                    Set<ManagerRoleInfo> managerRoleInfos = nsxManagerGroupInfo
                            .getManagerRoleInfos();
                    if (managerRoleInfos != null && managerRoleInfos.size() > 0) {
                        for (ManagerRoleInfo mri : managerRoleInfos) {
                            if (mri.getIpAddress() != null && mri.getIpAddress().equals(ipAddress)) {
                                return nsxManagerGroupInfo;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to retrieve all NSX Managers group: {}", e.getMessage(), e);
            throw Throwables.propagate(e);
        }

        // No NSXManagerGroup matches the ip; callers check for null
        return null;
    }
    
	/**
	 * Indexes all stored managers by IP and turns each secondary IP that resolves into a SECONDARY
	 * role info with canonical manager ref, IP and vCenter ref when one is found. It adds the same
	 * canonical ref to the managerRef out-parameter. Unresolved IPs are skipped. Unlike in doMap,
	 * a vCenter lookup failure here is rethrown.
	 */
	private Set<ManagerRoleInfo> getManagerRoleInfo(int customerId, List<String> secondayNSXList, Set<Reference> managerRef){
	    Set<ManagerRoleInfo> managerRoleInfos =  new HashSet<>();
	    Iterable<NSXManager> nsxManagers = null;
	    try
	    {
	        nsxManagers = ConfigStoreUtils.retrieveAllLatestAt(configStore, BaseCoreEntity.PropertyName._canonical.name(), ObjectType.NSX_MANAGER.getNumber(),
	                NSXManager.class, currentTime, customerId);
	    }
	    catch (Exception e)
	    {
	        logger.error("Failed to retrieve all NSX Managers: {}", e.getMessage(), e);
	        throw Throwables.propagate(e);
	    }


	    // Map stored NSX managers by ip to resolve the secondaries
	    Map<String ,NSXManager> nsxIpMap = new HashMap<>();
	    // With no stored managers an empty set is returned and managerRef is left untouched.
	    if(NullOrEmpty.isTrue(nsxManagers)){
	        logger.info("No NSX manager found at time {}", currentTime);
	        return managerRoleInfos;
	    }
	    // Managers without an IP are left out of the index. If two managers share an IP, the one
	    // iterated later replaces the earlier.
	    for (NSXManager nsxManager : nsxManagers)
	    {
	        if (nsxManager.getIpAddress() != null) {
	            nsxIpMap.put(nsxManager.getIpAddress(), nsxManager);
	        }
	    }

	    for (String nsxIp : secondayNSXList)
	    {
	        NSXManager nsxManager = nsxIpMap.get(nsxIp);
	        if (nsxManager != null)
	        {
	            ManagerRoleInfo managerRoleInfo = new ManagerRoleInfo();
	            managerRoleInfo.setRole(ManagerRoleType.SECONDARY);
	            managerRoleInfo.setManager(Reference.createCanonicalRef(nsxManager));
	            managerRef.add(Reference.createCanonicalRef(nsxManager));
	            managerRoleInfo.setIpAddress(nsxManager.getIpAddress());
	            try
	            {
	                VmwareUtils vmwareUtils = new VmwareUtils(session);
	                Optional<VCManager> nsxVCManager = vmwareUtils.getVCByIPorFQDN(customerId, nsxManager.getVcHostname());
	                if (nsxVCManager != null && nsxVCManager.isPresent())
	                {
	                    VCManager vcManager = nsxVCManager.get();
	                    managerRoleInfo.setVcManager(new Reference(vcManager.getModelKey()));
	                }
	            }
	            catch (Exception e)
	            {
	                String msg = String.format("Failed to get vc (%s) at time %s: %s", nsxManager.getVcHostname(), session.getSessionInitTime(),
	                        e.getMessage());
	                logger.error(msg, e);
	                throw Throwables.propagate(e);
	            }
	            managerRoleInfos.add(managerRoleInfo);
	        }
	    }
	    return managerRoleInfos;
	}



	/**
	 * Supplies the empty core entity that the base class fills from the incoming message.
	 */
	@Override
	protected NSXManagerEntity createCoreEntityInstance()
	{
		return new NSXManagerEntity();
	}

	/**
	 * Returns the previously stored data object for this entity when there is one, otherwise a new
	 * one. doMap then updates it in place, so any field doMap does not set keeps its old value.
	 */
	@Override
	protected NSXManager getOrCreateDataEntityInstance(NSXManagerEntity coreObj, int customerId)
	{
		NSXManager manager = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if (manager == null)
		{
			manager = new NSXManager();
		}
		else
		{
			return manager;
		}
		return manager;
	}

	@Override
	protected String getVendorType()
	{
		return VendorType.vmware.name();
	}

	/**
	 * Returns no manager reference; the vCenter link is set on the data object inside doMap.
	 */
	@Override
	protected Reference getManagerRef(NSXManagerEntity newObj, int customerId)
	{
		return null;
	}

	/**
	 * Stores nothing; the vCenter and VM updates are stored inside doMap.
	 */
	@Override
	protected void storeManagerRef(NSXManagerEntity obj, int customerId)
	{
	}

	
	   /**
	    * Returns false without storing when the guid is null, which happens when doMap returned
	    * early before setting it on a new object.
	    */
	   @Override
	    protected boolean doStoreDataObject(NSXManagerEntity obj, int customerId, List<SelfDescribingMessageDO> sdms)
	    {
	        if(((NSXManager)obj.getDataObject()).getObjectGuid() == null){
	            return false;
	        }
	        return super.doStoreDataObject(obj, customerId, sdms);
	    }
}
