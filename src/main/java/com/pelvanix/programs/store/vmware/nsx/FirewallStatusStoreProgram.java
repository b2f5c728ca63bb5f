/*
 * Stores NSX firewall status as a FirewallRuntime, reusing the previously stored runtime when one
 * exists and handing all field mapping to FirewallStatusMapper.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FirewallStatusEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.FirewallStatusMapper;

import java.util.List;

public class FirewallStatusStoreProgram extends
		BaseNsxStoreConfigProgram<FirewallStatusEntity, FirewallRuntime> {


	@Override
	protected FirewallStatusEntity createCoreEntityInstance() {
		return new FirewallStatusEntity();
	}

	@Override
	protected FirewallRuntime getOrCreateDataEntityInstance(FirewallStatusEntity coreObj, int customerId) {

		FirewallRuntime obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if( obj != null ) {
			return obj;
		}
		return new FirewallRuntime();
	}

	@Override
	protected void doMap(FirewallStatusEntity coreObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		// The mapper receives the session, customer id and executor, and maps from the incoming
		// message list.
		new FirewallStatusMapper(coreObj, session, customerId, executor).map(sdms);
	}

	@Override
	protected String getPropertyGroup() {
		// Returning _runtime makes the result go to the runtime property group.
		return BaseCoreEntity.PropertyName._runtime.name();
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}

}
