/*
 * Turns one collected ACI tenant into the canonical ACITenantData config entity. transform builds
 * a GUID from the tenant id and manager, then fetches or creates the ACITenantData under it and
 * sets name, ids and manager. It then replaces the bridge domain, VRF, fabric and application
 * profile links with canonical references built by the base class getRef and getRefs.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.aci.ACITenant;
import com.pelvanix.model.cisco.aci.core.ACITenantCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACITenantData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ACITenantStoreConfigProgram extends BaseACIStoreConfigProgram<ACITenantCoreEntity> {
	
	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}
	
	@Override
	protected List<IEntity> transform(ACITenantCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
		
		List<IEntity> ret = new ArrayList<IEntity>();
		try {

			// get vendor data from new obj
			ACITenant aciTenant = newObj.getVendorObject();
			
			String managerId = aciTenant.getManagerId(); 
			// The raw manager id is passed here because generateGuid itself runs it through
			// CommonUtils.extractHostname.
			String tenantGuid = generateGuid(managerId, aciTenant.getId());
			
			// get, then create if necessary:
			ACITenantData aciTenantData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, tenantGuid, customerId,
					"com.pelvanix.model.core.ACITenantData.config",
					ACITenantData.class, currentTime);

			// add fields:
			aciTenantData.setManager(getManagerRef(newObj, customerId));
			aciTenantData.setName(aciTenant.getName());
			aciTenantData.setObjectGuid(tenantGuid);
			aciTenantData.setVendorId(aciTenant.getId());

			aciTenantData.setBridgeDomains(getRefs(aciTenant.getBridgeDomains(), customerId));
			// ACI contexts are stored as VRFs; getRef gives context refs the LogicalRouter entity
			// type.
			aciTenantData.setVrfs(getRefs(aciTenant.getContexts(), customerId));
			aciTenantData.setFabric(getRef(aciTenant.getFabric(), customerId));
			aciTenantData.setApplicationProfiles(getRefs(aciTenant.getApplicationProfiles(), customerId));
			
			ret.add(aciTenantData);
			
		} catch (Exception e) {
			logger.error("Error in mapping aci tenant", e);
			// Failures are logged and rethrown as unchecked, and the entity is added only after
			// every setter succeeds, so a tenant never yields a partial list.
			throw Throwables.propagate(e);
		}

		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getId(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();

		return ret;
	}

	@Override
	protected ACITenantCoreEntity createCoreEntityInstance() {
		return new ACITenantCoreEntity();
	}
}
