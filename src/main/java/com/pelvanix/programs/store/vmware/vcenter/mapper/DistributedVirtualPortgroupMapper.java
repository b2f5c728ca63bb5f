/*
 * Maps a vCenter distributed virtual portgroup vendor object onto its core data object. It copies
 * the name and key, links the portgroup to its switch, and registers a guid built from the port
 * key and manager id with an internal id. It also records an association with the manager. For
 * N1K-backed switches it also binds moref-based and name-based guids to that same id. It then
 * classifies the backing network type: NSX, virtual wire (VxLAN), N1K VLAN, or whatever the
 * default port VLAN spec gives. If no VLANs result, it falls back to the access VLAN helper. Last
 * it sets the IPFIX state, which is skipped when port processing leaves the type as VxLAN.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.DVPortSetting;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroupBackingType;
import com.pelvanix.model.vmware.vcenter.NumericRange;
import com.pelvanix.model.vmware.vcenter.VMwareDVSPortSetting;
import com.pelvanix.model.vmware.vcenter.VmwareDistributedVirtualSwitchTrunkVlanSpec;
import com.pelvanix.model.vmware.vcenter.VmwareDistributedVirtualSwitchVlanIdSpec;
import com.pelvanix.model.vmware.vcenter.VmwareDistributedVirtualSwitchVlanSpec;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroup;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.IpfixState;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.vcenter.functions.AccessVlanHelper;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no mapping state between calls beyond the injected association service; each doMap call
 * reads from and writes to the coreObj passed to the constructor.
 */
public class DistributedVirtualPortgroupMapper extends VcObjectMapper<DistributedVirtualPortgroup> {
	/**
	 * Receives one association per mapped portgroup, from its port-key guid to the vCenter manager
	 * reference, carrying the manager id and portgroup moref.
	 */
	private final IEntityAssociationService iEntityAssociationService;

	public DistributedVirtualPortgroupMapper(DistributedVirtualPortgroup coreObj, ISession session, int customerId,
			boolean dumpMemory, ListeningExecutorService executor, IEntityAssociationService iEntityAssociationService) {
		super(coreObj, session, customerId, dumpMemory, executor);
		this.iEntityAssociationService = iEntityAssociationService;
	}

	@Override
	public void doMap() {
		this.logger.info("Mapping data from vendor object {} type {} ", this.coreObj.getObjectGuid(), this.coreObj.getEntityType());
		// Both casts assume the core object wraps the vCenter portgroup type and its matching data
		// type; any other type fails here with ClassCastException before anything is written.
		com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup vendorObj = (com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup) this.coreObj.getVendorObject();
		DistributedVirtualPortgroupData dataObj = (DistributedVirtualPortgroupData) this.coreObj.getDataObject();
		dataObj.setName(vendorObj.getName());
		dataObj.setAssetIdentifier(vendorObj.getName());
		dataObj.setKey(vendorObj.getKey());

		String dvpgMoref = vendorObj.getMor().getValue();
		final String managerId = vendorObj.getManagerId();
		// The port-key guid, not the moref guid, is the primary identity used for the internal id
		// and for the association below.
		String portKeyGuid = VMwareModelUtils.getDVPGPortKeyGuid(vendorObj.getKey(), managerId);
		
		// set reference to DVS -
		String dvsMoref = vendorObj.getConfig().getDistributedVirtualSwitch().getValue();
		// The raw switch moref is stored as-is, and separately turned into a manager-scoped guid
		// so the reference resolves to the stored switch entity.
		dataObj.setDvsVendorId(dvsMoref);
		String dvsGuid = VMwareModelUtils.getObjectGuid(dvsMoref, managerId);
		final Reference dvsRef = this.sessionUtils.createRef(this.customerId, dvsGuid, ObjectType.DVS);
		dataObj.setDistributedVirtualSwitch(dvsRef);

		// Mapping port key based DVPG guid to internal ID
		long objectId = -1;
		
		//Check if DVS is N1K backed and set the backing network type accordingly only for N1K the portgrpup type will be VLAN 
		N1KBacked n1KBacked ;
		// Every config-store call blocks on its future. RuntimeExceptions are rethrown unchanged
		// and checked ones are wrapped, so the catch always throws; objectId stays -1 in the error
		// log if the failure came before the id was obtained.
		try {
			// The N1K check runs first; because the catch never falls through, n1KBacked is surely
			// assigned for all code after the try.
			n1KBacked = isN1KBacked(dvsRef.getModelKey());
			objectId = this.session.getConfigStore().getOrCreateObjectId(this.customerId, portKeyGuid).get();
			Reference dvpgRef = this.sessionUtils.createRef(this.customerId,portKeyGuid , ObjectType.DVPG);
			Reference manager = this.getManagerReference(managerId, this.customerId, ObjectType.VC_MANAGER);
			iEntityAssociationService.add(this.customerId, dvpgRef.getModelKey(), manager, managerId, dvpgMoref);
			logger.debug("DVS {} DVPG {} N1K backed {}",new Object[]{dvsGuid,portKeyGuid,n1KBacked});
			logger.debug("Created dvpg guid port key based guid {} id as {}", portKeyGuid, objectId);
			
			if (N1KBacked.YES == n1KBacked)
			{
				/* Create a  dvpg guid based on moref, associated with the same internal id */	
				String guid = VMwareModelUtils.getObjectGuid(dvpgMoref,
						((com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup) this.coreObj.getVendorObject()).getManagerId());
				
				/* Create a  dvpg guid based on name, associated with the same internal id */	
				String nameGuid = VMwareModelUtils.getObjectGuid(vendorObj.getName(),
						((com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup) this.coreObj.getVendorObject()).getManagerId());

				this.logger.info("Associating dvpg (for n1k) additional Name based guid {} to id {}", portKeyGuid, objectId);
				// After these two calls the port-key, moref and name guids all resolve to one
				// internal id, so lookups by any of them reach the same object.
				this.session.getConfigStore().associateGUIDWithId(this.customerId, guid, objectId).get();
				this.session.getConfigStore().associateGUIDWithId(this.customerId, nameGuid, objectId).get();
			}
			
		} catch (Exception ex) {
			this.logger.error("Failed to associate guid {} with Id {}", portKeyGuid, objectId);
			Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
			throw new RuntimeException(ex);
		}
		
		// Reset on every mapping run, so a value from a previous run does not survive.
		dataObj.setPromiscuousMode(false);
		// A missing config counts as not NSX-backed instead of failing.
		Boolean isNSXDVPG = (vendorObj.getConfig() != null) && (DistributedVirtualPortgroupBackingType.NSX.value().equalsIgnoreCase(vendorObj.getConfig().getBackingType())) ? true : false;
		if(isNSXDVPG) {
			processPortSettings(vendorObj, dataObj, n1KBacked);
			dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.NSXT);
			dataObj.setLogicalSwitchUuid(vendorObj.getConfig().getLogicalSwitchUuid());
		}
		else if (dataObj.getVxlanSource() != DistributedVirtualPortgroupData.VxlanSource.NSX ){
			// For virtual-wire names, the VXLAN id, logical switch name and virtual wire moref are
			// parsed from the name itself; an id of -1 means none was found and the existing id is
			// kept.
			if (VMwareModelUtils.isVirtualWire(dataObj.getName())) {
				int vxLanId = VMwareModelUtils.extractVxLanId(dataObj.getName());
				String logicalSwitchName = VMwareModelUtils.extractLogicalSwitchName(dataObj.getName());
				String virtualwireMor = VMwareModelUtils.extractVirtualWireMoref(dataObj.getName());
				dataObj.setVirtualwireMoref(virtualwireMor);
				dataObj.setLogicalSwitchName(logicalSwitchName);
				if (vxLanId != -1) {
					dataObj.setVxLanId(vxLanId);
				}
				
				//Need to set PortgroupBackingNetworkType here because processPortSettings is not called in this case
				dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VxLAN);
				
			}else {
				//Except for N1K dvpg , for other portgroups clear the vlan entries and call process port settings
				//Check if DVS is N1K backed and set the backing network type accordingly for N1k , the port type is VLAN 
				if (N1KBacked.YES == n1KBacked)
				{
					// N1K portgroups keep whatever VLANs are already on the data object; only the
					// type is forced to VLAN.
					dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
				}else
				{
					// Clearing first ensures no VLANs from a previous run remain when
					// processPortSettings writes nothing, for example when the default port config
					// is absent or not a VMware DVS setting.
					dataObj.clearVlans();
					processPortSettings(vendorObj, dataObj, n1KBacked);
					// Returning here also skips setIpfixState for VxLAN-typed portgroups.
					if(PortgroupBackingNetworkType.VxLAN.equals(dataObj.getPortgroupBackingNetworkType())) {
						return;
					}
					else {
						// An empty VLAN set with an UNDEFINED source means vCenter supplied no
						// usable VLAN spec, so the access VLAN helper gets a chance to fill them.
						if (NullOrEmpty.isTrue(dataObj.getVlans()) && VlanSource.UNDEFINED.equals(dataObj.getVlanSource())) {
								AccessVlanHelper.processAccessVlan(dataObj, this.session, this.logger);
						}
					}
				}
			}
		}
		
		setIpfixState(vendorObj, dataObj);
	}

	/**
	 * Starts from DISABLED and moves to ENABLED only when the default port config is a VMware DVS
	 * setting whose ipfixEnabled value is true; a null wrapper or a null value counts as false.
	 */
	private void setIpfixState(com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup vendorObj, DistributedVirtualPortgroupData dataObj) {
		dataObj.setIpfixState(IpfixState.DISABLED);
		if(null == vendorObj.getConfig() || null == vendorObj.getConfig().getDefaultPortConfig()){
			logger.info("Config or default port config is null hence not setting ipfix state.");
		}
		else {
			DVPortSetting defaultPortConfig = vendorObj.getConfig().getDefaultPortConfig();
			if (defaultPortConfig instanceof VMwareDVSPortSetting) {
					VMwareDVSPortSetting vPortConfig = (VMwareDVSPortSetting) defaultPortConfig;
					boolean ipFixEnabled = false;
					if(vPortConfig.getIpfixEnabled() != null && vPortConfig.getIpfixEnabled().isValue() != null){
						ipFixEnabled = vPortConfig.getIpfixEnabled().isValue().booleanValue();
					}
					if(ipFixEnabled) {
						dataObj.setIpfixState(IpfixState.ENABLED);
						this.logger.debug("Ipfix enabled on dvpg {}",dataObj.getObjectGuid());
					}
					else {
						this.logger.debug("Ipfix disabled on dvpg {}",dataObj.getObjectGuid());
					}	
				
			}
		}
	}

	/**
	 * Requires vendorObj.getConfig() to be non-null, as it is dereferenced below. A failure to
	 * load the native VLAN bridging config is only logged, and mapping continues with whatever the
	 * service holds.
	 */
	private void processPortSettings(com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup vendorObj, DistributedVirtualPortgroupData dataObj, N1KBacked n1KBacked) {
		NativeVlanMappingService nvlms = new NativeVlanMappingService();
		try {
			nvlms.initNativeVlanBridingConfig();
		} catch (Exception ex) {
			logger.error("Exception occurred ",ex);
		}
		DVPortSetting defaultPortConfig = vendorObj.getConfig().getDefaultPortConfig();
		if (defaultPortConfig != null) {
			if (defaultPortConfig instanceof VMwareDVSPortSetting) {
				VMwareDVSPortSetting vPortConfig = (VMwareDVSPortSetting) defaultPortConfig;
				VmwareDistributedVirtualSwitchVlanSpec vlanSpec = vPortConfig.getVlan();
				Set<Vlan> vlans = new HashSet<Vlan>();
				if(vlanSpec != null) {

					// Matching is by exact class name, so a subclass of either spec type is not
					// recognised and reaches the unsupported branch.
					if (vlanSpec.getClass().getName().equals(VmwareDistributedVirtualSwitchVlanIdSpec.class.getName())) { // Access Port. Means just one vlan is bound
						VmwareDistributedVirtualSwitchVlanIdSpec vlanIdSpec = (VmwareDistributedVirtualSwitchVlanIdSpec) vlanSpec;
						Vlan vlan = new Vlan();
						vlan.setStart(vlanIdSpec.getVlanId());
						vlan.setEnd(vlanIdSpec.getVlanId());
						// A default VLAN id is resolved through the native VLAN mapping for this
						// customer and portgroup. With no mapping, the type becomes NATIVE and no
						// VLAN is added; with a mapping, that VLAN is added as a single-id range.
						// A non-default id such as 100 becomes Vlan 100-100 with type VLAN.
						if (vlan.isDefault()) {
							Integer nativeVlan = nvlms.getNativeVlan(this.customerId, dataObj.getObjectGuid());
							if (nativeVlan == null)
							{
								this.logger.info("Setting layer2 network backing as native for dvpg {}, customer {}", dataObj.getObjectGuid(),this.customerId);
								dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.NATIVE);
							}
							else 
							{
								this.logger.info("Setting vlan {} for native dvpg {}, customer {}", nativeVlan, dataObj.getObjectGuid(), this.customerId);
								dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
								Vlan vlanNative = new Vlan();
								vlanNative.setStart(nativeVlan);
								vlanNative.setEnd(nativeVlan);
								vlans.add(vlanNative);
							}
						} else {
							dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
							vlans.add(vlan);
						}
					} else if (vlanSpec.getClass().getName().equals(VmwareDistributedVirtualSwitchTrunkVlanSpec.class.getName())) {  // Trunking Vlan. Means multiple vlans bound
						// Any trunk spec marks the portgroup as an uplink and, after the range
						// handling, as a trunk VLAN, whatever the number of ranges.
						VmwareDistributedVirtualSwitchTrunkVlanSpec vlanIdSpec = (VmwareDistributedVirtualSwitchTrunkVlanSpec) vlanSpec;
						dataObj.setUplink(true);
						List<NumericRange> ranges = vlanIdSpec.getVlanId();
						// Each range becomes one Vlan. For example, ranges 10-20 and 30-30 give
						// two entries and type MULTIPLE_VLANS.
						if (ranges.size() > 1) {
							for (NumericRange range : ranges) {
								Vlan vlan = new Vlan();
								vlan.setStart(range.getStart());
								vlan.setEnd(range.getEnd());
								vlans.add(vlan);
							}
							// at least 2 ranges, set as many vlans here. one or more can be same as default
							dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.MULTIPLE_VLANS);
						} else if (ranges.size() == 1) {
							// With exactly one range, a default range gets native backing with no
							// VLAN added. Otherwise 100-100 gives VLAN and 100-200 gives
							// MULTIPLE_VLANS, and the range is added in both cases.
							NumericRange range = ranges.get(0);
							Vlan vlan = new Vlan();
							vlan.setStart(range.getStart());
							vlan.setEnd(range.getEnd());
							if (vlan.isDefault()) {
								setNativeBacking(dataObj, n1KBacked);
							} else {
								if (vlan.getStart() == vlan.getEnd()) {
									dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
								} else {
									dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.MULTIPLE_VLANS);
									this.logger.info("Setting PortgroupBackingNetworkType as MULTIPLE_VLANS for {} having vlan range {}-{}", dataObj.getObjectGuid(), vlan.getStart(), vlan.getEnd());
								}
								vlans.add(vlan);
							}
						} else {
							// An empty trunk range list is treated like a default VLAN: native or
							// unknown backing, with no VLANs.
							setNativeBacking(dataObj, n1KBacked);
						}
						dataObj.setTrunkVlan(true);
					}  else {
						// The VLAN set stays empty here, so the later setVlans call leaves the
						// source UNDEFINED and doMap may fall back to the access VLAN helper.
						this.logger.warn("Unsupported Vlan object {} ", ((DistributedVirtualPortgroupData)this.coreObj.getDataObject()).getObjectGuid() );
					}

				}
				// Vlans are replaced with VCENTER as source; a null or unsupported spec
				// leaves an empty set, whose source stays UNDEFINED.
				dataObj.setVlans(vlans,VlanSource.VCENTER);
			} 

		}

	}

	/** native backing only when the DVS is known not to be N1K backed, otherwise unknown */
	private void setNativeBacking(
			DistributedVirtualPortgroupData dataObj, N1KBacked n1KBacked) {
		// NOT_KNOWN arises when the switch's vendor data is not yet stored, so an unclassified
		// switch is never reported as native.
		if (n1KBacked == N1KBacked.NOT_KNOWN || n1KBacked == N1KBacked.YES)
			dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.UNKNOWN);
		else 
			dataObj.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.NATIVE);
					
	}
	/** enum used for checking for N1K **/

	private enum N1KBacked { YES, NO, NOT_KNOWN };
	/** check if DVS it N1K backed **/
	private N1KBacked isN1KBacked(ModelKey modelKey) throws Exception {
		// Reads the switch's stored _vendor property as a string and blocks until it arrives; any
		// failure propagates to doMap's catch.
		String value = this.session.retrieve(modelKey, BaseCoreEntity.PropertyName._vendor.name()).get();		
		if (NullOrEmpty.isTrue(value)) {
			return N1KBacked.NOT_KNOWN ;
		} else {
			// A value that parses to null, or that wraps something other than a
			// DVSwitchManagedEntity, falls through to the warning and NOT_KNOWN.
			VendorWrapperObject wrapper = CommonUtils.parseObject(value, VendorWrapperObject.class);
			if (wrapper != null && wrapper.getVmware() instanceof DVSwitchManagedEntity) {
				DVSwitchManagedEntity dvs = (DVSwitchManagedEntity) wrapper.getVmware();
				return dvs.getDvs().getN1K()? N1KBacked.YES: N1KBacked.NO ;
			}
		}
		this.logger.warn("DVS {} not there yet - cannot check if it is N1K backed", modelKey.getKey());
		return N1KBacked.NOT_KNOWN ;
	}

}
