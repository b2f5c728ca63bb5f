/*
 * Stores vCenter standard networks. It reuses the stored VmwareStandardNetwork or creates one,
 * maps the entity through NetworkMapper, and on an update compares the standard portgroups with
 * the canonical state just before the current time, queueing an inventory change message when that
 * comparison produces one.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Throwables;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Network;
import com.pelvanix.model.vmware.vcenter.core.VmwareStandardNetwork;
import com.pelvanix.programs.store.vmware.vcenter.mapper.NetworkMapper;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;

public class NetworkStoreConfigProgram extends BaseVcStoreConfigProgram<Network, VmwareStandardNetwork> {

	@Override
	protected Network createCoreEntityInstance() {
		return new Network();
	}

	@Override
	protected VmwareStandardNetwork getOrCreateDataEntityInstance(Network coreObj, int customerId) {
		// Returns the data object already stored for this network when there is one, so mapping
		// updates it; otherwise it starts from a new VmwareStandardNetwork.
		VmwareStandardNetwork obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if (obj != null) {
			return obj;
		}
		return new VmwareStandardNetwork();
	}
	
	@Override
	protected void doMap(Network coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		// delegate the mapping
		NetworkMapper mapper = new NetworkMapper(coreObj, session, customerId, false, executor);
    	// Unlike the host mapper, this mapper is not given the sdms list.
    	mapper.map();
	}
	
	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}
	
	@Override
	protected void processBaseEntityDiff(VmwareStandardNetwork coreEntity, int customerId,	DiffResult diff, List<SelfDescribingMessageDO> sdms) {
		// A null diff means there is no update to compare, so a newly seen network queues nothing
		// here.
		if (diff != null) {
			//There was an update to the entity.
			if (coreEntity == null) {
				return;
			}
			try {
				// Reading at currentTime minus one gives the network's canonical state from before
				// this run.
				IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(this.configStore, this.currentTime-1);
				VmwareStandardNetwork oldCoreEntity = (VmwareStandardNetwork)sessionAtOldTime.get(coreEntity.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				// Builds its own InventoryUtils on the current session for this call.
				InventoryUtils inventoryUtils = new InventoryUtils(session);
				
				// Without an earlier state there is nothing to compare, and no portgroup message
				// is added.
				if (oldCoreEntity != null) {
					SelfDescribingMessageDO stdpgSDMs = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getStandardPortgroups(), coreEntity.getStandardPortgroups(), this.getClass().getName());
					if (stdpgSDMs != null) {
						sdms.add(stdpgSDMs);
					}
				}
			} catch (Exception e) {
				// Logs the network key and rethrows unchecked, which stops diff processing for
				// this entity.
				logger.error(String.format("Error in processing diff for VmwareStandardNetwork %s",coreEntity.getModelKey()),e);
				throw Throwables.propagate(e);
			}
		}
	}
}
