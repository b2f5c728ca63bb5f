/*
 * Maps one PAN zone vendor object onto its canonical PANSecurityZone config object. transform
 * builds the zone guid and obtains the stored object for it through ConfigStoreUtils. It then
 * overwrites the manager, guid, name, interface references and virtual system reference. Only
 * layer3 interfaces are kept as references. The one zone is returned, and any failure is logged
 * and rethrown unchecked.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.pan.PanInterfaceReference;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.PanZone;
import com.pelvanix.model.pan.PanZoneEntity;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.pan.core.PANSecurityZone;
import com.pelvanix.model.pan.core.PANZoneCoreEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PANZoneStoreConfigProgram extends BasePANStoreConfigProgram<PANZoneCoreEntity> {
	
	@Override
	protected List<IEntity> transform(PANZoneCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(),
				customerId, newObj.getVendorObject().getEntityId());
		
		List<IEntity> ret = new ArrayList<>();
		
		try {
			PanZoneEntity panZoneEntity = (PanZoneEntity) newObj.getVendorObject();
			PanZone panZoneVendor = panZoneEntity.getEntity();
			// The hostname, not the raw manager id, keys every guid here, so the zone, virtual system
			// and interface guids match those built by PANVirtualSystemStoreConfigProgram and
			// PANLogicalInterfaceStoreConfigProgram.
			String managerId = CommonUtils.extractHostname(panZoneEntity.getManagerId());
			String entityGuid = generateGuid(managerId, panZoneEntity.getEntityId());
			
			PANSecurityZone panSecurityZone = (PANSecurityZone) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
					entityGuid, customerId, "com.pelvanix.model.core.PANSecurityZone.config",
					PANSecurityZone.class, currentTime);
			
			// Every field is written on each run, so the zone reflects only the current vendor
			// data.
			panSecurityZone.setManager(getManagerRef(newObj, customerId));
			panSecurityZone.setObjectGuid(entityGuid);
			panSecurityZone.setName(panZoneVendor.getName());
			panSecurityZone.setInterfaces(getInfRefs(customerId, panZoneVendor, managerId));
			
			PanReference vsys = panZoneVendor.getVirtualSystem();
			
			// With no virtual system, the reference is cleared, so a reused stored zone does not
			// keep a virtual system reference it already had.
			if (vsys != null) {
				Reference vsysRef = ProgramUtils.createCanonicalRef(configStore, customerId,
						generateGuid(managerId, vsys.getEntityId()), "com.pelvanix.model.core.PANVirtualSystem.config");
				panSecurityZone.setVirtualSystem(vsysRef);
			} else {
				panSecurityZone.setVirtualSystem(null);
			}
			
			ret.add(panSecurityZone);

		} catch (Exception e) {
			logger.error("Error in mapping pan zone", e);
			// Checked exceptions are wrapped in a RuntimeException and runtime ones are rethrown
			// as they are.
			throw Throwables.propagate(e);
		}
		
		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
				customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		
		return ret;
	}
	
	/**
	 * Only layer3 interfaces become references, matched case-insensitively. Each uses the same
	 * guid form and RouterInterface type as PANVirtualRouterStoreConfigProgram, so a zone and a
	 * router point at the same interface object. For example, three interfaces with distinct ids
	 * typed layer3, LAYER3 and layer2 give two references and one warning.
	 */
	private Set<Reference> getInfRefs(int customerId, PanZone zone, String managerId) throws Exception {
		
		Set<Reference> infRefs = new HashSet<>();
		
		for (PanInterfaceReference ref : zone.getInterfaces()) {
			String infGuid = generateGuid(managerId, ref.getEntityId());
			if ("layer3".equalsIgnoreCase(ref.getInterfaceType())) {
				Reference infRef = ProgramUtils.createCanonicalRef(configStore, customerId, infGuid,
						"com.pelvanix.model.core.RouterInterface.config");
				
				infRefs.add(infRef);
			} else {
				// An interface of any other type is left out of the zone and does not fail it.
				logger.warn("Unsupported interface type :: {}", ref.getInterfaceType());
			}
		}
		
		return infRefs;
		
	}

	@Override
	protected PANZoneCoreEntity createCoreEntityInstance() {
		return new PANZoneCoreEntity();
	}
}
