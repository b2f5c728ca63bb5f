/*
 * Converts a generic LB pool message into the canonical pool entity and emits events for pools
 * that are empty or down. transform builds a GUID from the manager id and FQDN, then fetches or
 * creates the pool. It copies name, vendor id and device info, and resolves references to virtual
 * servers, the LB device and pool members. Event generation has its own try block, so its failure
 * still stores the pool. The outer catch swallows any other failure, and the caller then receives
 * an empty list.
 */
package com.pelvanix.programs.store.genericdevice.genericlb;

import com.google.common.base.Stopwatch;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericdevice.DeviceInfo;
import com.pelvanix.model.genericdevice.LBPool;
import com.pelvanix.model.genericdevice.loadbalancer.GDLBPoolCoreEntity;
import com.pelvanix.model.genericlb.core.GLBMethod;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.genericdevice.BaseGDStoreConfigProgram;
import com.pelvanix.programs.utils.LBUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GDLBPoolStoreConfigProgram extends BaseGDStoreConfigProgram<GDLBPoolCoreEntity>{

	@Override
	protected List<IEntity> transform(GDLBPoolCoreEntity newObj,
			int customerId, List<SelfDescribingMessageDO> sdms) {
	    
	    Stopwatch sw = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        List<IEntity> ret = new ArrayList<>();
		try {
			LBPool gdLBPool = (LBPool) newObj.getVendorObject();
			String managerId = gdLBPool.getCprops().getManagerId();

			String lbCorePoolGuid = BaseGDStoreConfigProgram.generateGuid(managerId, gdLBPool.getCprops()
					.getFqdn());
			LBCorePool lbCorePool = (LBCorePool) sessionUtils
					.getOrCreateObject(customerId, lbCorePoolGuid,
							ObjectType.POOL,
							BaseCoreEntity.PropertyName._canonical.name());
			lbCorePool.setManager(getManagerRef(newObj, customerId));
			lbCorePool.setName(gdLBPool.getCprops().getName());
			lbCorePool.setObjectGuid(lbCorePoolGuid);
			lbCorePool.setVendorId(gdLBPool.getCprops().getVendorId());

			// Without device info, vendor, serial and model keep their previous values.
			if (gdLBPool.hasDeviceInfo()) {
				DeviceInfo di = gdLBPool.getDeviceInfo();
				lbCorePool.setVendor(VendorType.getNormalizedVendorName(di
						.getVendor()));
				lbCorePool.setSerial(di.getSerial());
				lbCorePool.setModel(di.getModel());
			}

			// Virtual servers are only replaced when the message lists some; an empty list leaves
			// the earlier set in place.
			if (gdLBPool.getVirtServerRefList().size() > 0) {
				Set<Reference> virtServerRefs = new HashSet<Reference>();
				virtServerRefs.addAll(getRefs(
						CollectionUtils.emptyIfNull(gdLBPool.getVirtServerRefList()),
						customerId, managerId));
				lbCorePool.setVirtServers(virtServerRefs);
			}
			
			// The load-balancing method is mapped by enum constant name into GLBMethod.
			lbCorePool.setLbMethod(GLBMethod.getType(gdLBPool.getLbMethod().name()));
			lbCorePool.setLbDevice(getRef(gdLBPool.getLbDevice(), customerId, managerId));
			
			// Member references are gathered before event generation because the pool-down check
			// receives this set directly.
			Set<Reference> poolMembers = new HashSet<Reference>();
			poolMembers.addAll(getRefs(CollectionUtils.emptyIfNull(gdLBPool.getPoolMembersList()), customerId, managerId));
			
			//mkPool for event generation
			try {
				ModelKey lbCorePoolMK = sessionUtils.getOrCreateModelKey(customerId, lbCorePoolGuid, ObjectType.POOL);
				// The empty flag is computed from the raw member list, so a null or empty list
				// both count as empty.
				sdms.addAll(LBUtils.generateEventIfPoolIsEmpty(lbCorePool, lbCorePoolMK,
						NullOrEmpty.isTrue(gdLBPool.getPoolMembersList()), currentTime));
				sdms.addAll(LBUtils.generateEventIfPoolIsDown(lbCorePool, poolMembers, lbCorePoolMK,
						sessionUtils, currentTime));
			} catch (Exception e) {
				logger.error("Failure in GDLBPoolStoreConfigProgram during event generation", e);
			}		
			
			// Members are assigned only after event generation, which takes them as an argument
			// rather than reading them from the pool.
			lbCorePool.setPoolMembers(poolMembers);
			ret.add(lbCorePool);
		} catch (Exception e) {
			logger.error("Failure in GDLBPoolStoreConfigProgram", e);
		}

		return ret;
	}

	@Override
	protected GDLBPoolCoreEntity createCoreEntityInstance() {
		return new GDLBPoolCoreEntity();
	}

}
