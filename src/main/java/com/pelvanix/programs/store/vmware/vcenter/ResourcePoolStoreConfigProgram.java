/*
 * Handles vCenter resource pools. It creates the VcResourcePool core entity, reuses the stored
 * ResourcePool data object or creates a new one, and maps the pool through ResourcePoolMapper.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.pelvanix.model.core.ResourcePool;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VcResourcePool;
import com.pelvanix.programs.store.vmware.vcenter.mapper.ResourcePoolMapper;

import java.util.List;

public class ResourcePoolStoreConfigProgram extends BaseVcStoreConfigProgram<VcResourcePool, ResourcePool> {

	@Override
	protected VcResourcePool createCoreEntityInstance() {
		return new VcResourcePool();
	}

	@Override
	protected ResourcePool getOrCreateDataEntityInstance(
			VcResourcePool coreObj, int customerId) {
		// Reuses the previously stored ResourcePool so mapping updates it; only when none exists
		// is a new one created.
		ResourcePool resourcePool = getOldDataObject(coreObj,  customerId, coreObj.getEntityType());
		if (resourcePool != null) {
			return resourcePool;
		}
		return new ResourcePool();
	}

	@Override
	protected void doMap(VcResourcePool coreObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		// The sdms list is not passed to the mapper, so mapping a resource pool adds no messages
		// of its own.
		ResourcePoolMapper mapper = new ResourcePoolMapper(coreObj, session, customerId, false, executor);
		mapper.map();
	}

	@Override
	protected String getVendorType() {
		// Reports the vmware vendor type by its enum name.
		return VendorType.vmware.name();
	}
}
