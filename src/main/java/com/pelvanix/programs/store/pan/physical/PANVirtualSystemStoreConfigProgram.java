/*
 * Maps one PAN virtual system vendor object onto its canonical PANVirtualSystem config object.
 * transform derives the guid from the manager hostname and the vendor entity id, and obtains the
 * stored object for it through ConfigStoreUtils. It then overwrites the manager, guid and name,
 * plus the references to the logical device, zones, virtual routers and device group. Each
 * reference is built from a guid of the same shape that the program writing its target uses, so
 * the links resolve to those objects. The one object is returned, and any failure is logged and
 * rethrown unchecked.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.PanVirtualSystem;
import com.pelvanix.model.pan.PanVirtualSystemEntity;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.pan.core.PANVirtualSystem;
import com.pelvanix.model.pan.core.PANVirtualSystemCoreEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PANVirtualSystemStoreConfigProgram extends BasePANStoreConfigProgram<PANVirtualSystemCoreEntity>{
	
	@Override
	protected List<IEntity> transform(PANVirtualSystemCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(),
				customerId, newObj.getVendorObject().getEntityId());
		
		List<IEntity> ret = new ArrayList<>();
		
		try {
			PanVirtualSystemEntity vsysEn = (PanVirtualSystemEntity) newObj.getVendorObject();
			PanVirtualSystem vsysVendorObj = vsysEn.getEntity();
			
			String managerId = CommonUtils.extractHostname(vsysEn.getManagerId());
			String entityGuid = generateGuid(managerId, vsysEn.getEntityId());
			
			PANVirtualSystem vsysData = (PANVirtualSystem) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
					entityGuid, customerId, "com.pelvanix.model.core.PANVirtualSystem.config", PANVirtualSystem.class, currentTime);
			
			// Every field is set on each run, so values from an earlier run for the same virtual
			// system are replaced, not merged.
			vsysData.setManager(getManagerRef(newObj, customerId));
			vsysData.setObjectGuid(entityGuid);
			vsysData.setName(vsysVendorObj.getName());
			vsysData.setLogicalDevice(getLogicalDeviceRef(customerId, vsysVendorObj, managerId));
			vsysData.setZones(getZoneRefs(customerId, vsysVendorObj, managerId));
			vsysData.setVrfs(getVRFRefs(customerId, vsysVendorObj, managerId));
			setDeviceGroup(customerId, vsysVendorObj, managerId, vsysData);
			
			ret.add(vsysData);
			
		} catch (Exception e) {
			logger.error("Error in mapping pan vsys data", e);
			// Checked exceptions are wrapped in a RuntimeException and runtime ones are rethrown
			// as they are, so the caller sees every failure.
			throw Throwables.propagate(e);
		}
		
		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
						customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		
		return ret;
	}

	/**
	 * Clears the device group before reading the vendor value, so a virtual system that no longer
	 * has a device group loses the stale reference. Otherwise the reference points at the
	 * PANDeviceGroup object under the hostname-keyed guid.
	 */
	private void setDeviceGroup(int customerId, PanVirtualSystem vsysVendorObj, String managerId,
			PANVirtualSystem vsysData) {
		
		vsysData.setDeviceGroup(null);
		
		PanReference deviceGroup = vsysVendorObj.getDeviceGroup();
		
		if (deviceGroup != null) {
			String deviceGroupGuid = generateGuid(managerId, deviceGroup.getEntityId());
			vsysData.setDeviceGroup(ProgramUtils.createCanonicalRef(configStore, customerId,
					deviceGroupGuid, "com.pelvanix.model.core.PANDeviceGroup.config"));
		}
	}
	
	/**
	 * Uses the same getLogicalRouterGuid(managerId, managerId, entityId) form as
	 * PANVirtualRouterStoreConfigProgram, so each reference matches a LogicalRouter that program
	 * writes. With no virtual routers the set is empty.
	 */
	private Set<Reference> getVRFRefs(int customerId, PanVirtualSystem vsysVendorObj, String managerId) {
		
		Set<Reference> vrfRefs = new HashSet<>();
		
		for (PanReference vrfRef : vsysVendorObj.getVirtualRouters()) {	
			String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId,
					vrfRef.getEntityId());
			
			Reference ref = ProgramUtils.createCanonicalRef(configStore, customerId, vrfGuid,
					LogicalRouter.ENTITY_TYPE);
			
			vrfRefs.add(ref);
		}
		
		return vrfRefs;
	}
	
	
	
	/**
	 * Zone guids use generateGuid with the manager hostname, the same key
	 * PANZoneStoreConfigProgram gives its PANSecurityZone objects, so these references land on
	 * those zones.
	 */
	private Set<Reference> getZoneRefs(int customerId, PanVirtualSystem vsysVendorObj, String managerId) {
		
		Set<Reference> zoneRefs = new HashSet<>();
		
		for (PanReference zoneRef : vsysVendorObj.getPanZones()) {
			Reference ref = ProgramUtils.createCanonicalRef(configStore, customerId,
					generateGuid(managerId, zoneRef.getEntityId()), "com.pelvanix.model.core.PANSecurityZone.config");
			
			zoneRefs.add(ref);
		}
		
		return zoneRefs;
	}
	
	/**
	 * Requires a logical device on the vendor object. A null one throws, which fails the whole
	 * transform.
	 */
	private Reference getLogicalDeviceRef(int customerId, PanVirtualSystem vsysVendorObj, String managerId) {
		
		return ProgramUtils.createCanonicalRef(configStore, customerId,
				generateGuid(managerId, vsysVendorObj.getLogicalDevice().getEntityId()), PANLogicalDevice.ENTITY_TYPE);
	}

	@Override
	protected PANVirtualSystemCoreEntity createCoreEntityInstance() {
		return new PANVirtualSystemCoreEntity();
	}

}
