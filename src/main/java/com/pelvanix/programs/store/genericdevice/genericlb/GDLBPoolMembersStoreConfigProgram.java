/*
 * Converts a generic LB pool-member message into the canonical pool member entity and may add a
 * member-down event. transform builds a GUID from the manager id and FQDN, then fetches or creates
 * the member. It fills connection limit, port, state, references, IP address and device info, and
 * adds the member to the result. It then asks LBUtils for events and appends them to the caller's
 * sdms list. Exceptions are logged and swallowed: a failure before the add returns an empty list,
 * while a failure during event generation still returns the member.
 */
package com.pelvanix.programs.store.genericdevice.genericlb;

import com.google.common.base.Stopwatch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericdevice.DeviceInfo;
import com.pelvanix.model.genericdevice.LBPoolMember;
import com.pelvanix.model.genericdevice.loadbalancer.GDLBPoolMemberCoreEntity;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.genericdevice.BaseGDStoreConfigProgram;
import com.pelvanix.programs.utils.LBUtils;

import java.util.ArrayList;
import java.util.List;

public class GDLBPoolMembersStoreConfigProgram extends
		BaseGDStoreConfigProgram<GDLBPoolMemberCoreEntity> {

	@Override
	protected List<IEntity> transform(GDLBPoolMemberCoreEntity newObj,
			int customerId, List<SelfDescribingMessageDO> sdms) {

		Stopwatch sw = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}", newObj
				.getVendorObject().getCprops().getFqdn(), customerId);
		List<IEntity> ret = new ArrayList<>();
		try {
			LBPoolMember gdLBPoolMember = (LBPoolMember) newObj
					.getVendorObject();
			String managerId = gdLBPoolMember.getCprops().getManagerId();

			String lbCorePoolMemberGuid = BaseGDStoreConfigProgram
					.generateGuid(managerId, gdLBPoolMember.getCprops()
							.getFqdn());
			LBCorePoolMember lbCorePoolMember = (LBCorePoolMember) sessionUtils
					.getOrCreateObject(customerId, lbCorePoolMemberGuid,
							ObjectType.POOL_MEMBERS,
							BaseCoreEntity.PropertyName._canonical.name());

			lbCorePoolMember.setConnectionLimit(gdLBPoolMember
					.getConnectionLimit());
			lbCorePoolMember.setServicePort(gdLBPoolMember.getServicePort());
			// The state is mapped by enum constant name into GLBSEPState.
			lbCorePoolMember.setState(GLBSEPState.getType(gdLBPoolMember
					.getState().name()));

			lbCorePoolMember.setLbDevice(getRef(gdLBPoolMember.getLbDevice(),
					customerId, managerId));
			lbCorePoolMember.setLbServiceNode(getRef(
					gdLBPoolMember.getServiceNodeRef(), customerId, managerId));
			String ipAddr = gdLBPoolMember.getIpaddress().getIpAddr();
			// A null or empty address leaves any address already on the stored member unchanged.
			if (ipAddr != null && !ipAddr.isEmpty()) {
				IpAddress ipAddress = IpAddress.create(ipAddr, ipAddr.contains(":") ? 128 : 32);
				lbCorePoolMember.setIpAddress(ipAddress);
			}
			lbCorePoolMember.setManager(getManagerRef(newObj, customerId));
			lbCorePoolMember.setName(gdLBPoolMember.getCprops().getName());
			lbCorePoolMember.setDescription(gdLBPoolMember.getCprops().getDescription());

			// There is no else branch, so vendor, serial and model keep their earlier values when
			// device info is absent.
			if (gdLBPoolMember.hasDeviceInfo()) {
				DeviceInfo di = gdLBPoolMember.getDeviceInfo();
				lbCorePoolMember.setVendor(VendorType
						.getNormalizedVendorName(di.getVendor()));
				lbCorePoolMember.setSerial(di.getSerial());
				lbCorePoolMember.setModel(di.getModel());
			}

			
			Reference lbPoolRef = getRef(gdLBPoolMember.getPoolRef(),customerId, managerId);
			lbCorePoolMember.setLbPool(lbPoolRef);
			
		
			ret.add(lbCorePoolMember);
			// The model key for the member's GUID is passed to event generation along with the
			// member itself.
			ModelKey lbCorePoolMemberMK = sessionUtils.getOrCreateModelKey(customerId, lbCorePoolMemberGuid, ObjectType.POOL_MEMBERS);
			// The events are appended to the caller's list, so sdms is mutated as a side output
			// alongside the returned entities.
			sdms.addAll(LBUtils.generateEventIfPoolMemberIsDown(lbCorePoolMember, lbCorePoolMemberMK,
		                session, currentTime));
		} catch (Exception e) {
			// The error is not rethrown, so the caller only sees a shorter result list.
			logger.error("error while processing pool members", e);
		}

		return ret;
	}

	@Override
	protected GDLBPoolMemberCoreEntity createCoreEntityInstance() {
		return new GDLBPoolMemberCoreEntity();
	}

	
}
