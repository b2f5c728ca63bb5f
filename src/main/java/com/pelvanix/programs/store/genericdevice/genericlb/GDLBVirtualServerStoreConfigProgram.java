/*
 * Maps a load-balancer virtual server reported by a generic device into a core virtual-server
 * entity plus a companion virtual-server NIC entity. transform finds or creates the core server
 * under a GUID from the manager id and FQDN, and copies its settings, addresses, pool, type, state
 * and VLAN ranges. It stores a NIC holding the destination address and links server and NIC both
 * ways. It then appends any events for a server that is down.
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
import com.pelvanix.model.genericdevice.LBVirtualServer;
import com.pelvanix.model.genericdevice.Vlan;
import com.pelvanix.model.genericdevice.loadbalancer.GDLBVirtualServerCoreEntity;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.GLBVSType;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.genericdevice.BaseGDStoreConfigProgram;
import com.pelvanix.programs.utils.LBUtils;
import com.pelvanix.storage.DebugContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GDLBVirtualServerStoreConfigProgram extends BaseGDStoreConfigProgram<GDLBVirtualServerCoreEntity> {
	/**
	 * Returns the core server in a one-element list, or an empty list if a step before it is added
	 * throws. Failures in the address and NIC block only skip those fields.
	 */
	@Override
	protected List<IEntity> transform(GDLBVirtualServerCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopWatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}",
				((LBVirtualServer) newObj.getVendorObject()).getCprops().getFqdn(), customerId);
		List<IEntity> ret = new ArrayList<IEntity>();
		try {
			LBVirtualServer gdVirtualServer = (LBVirtualServer) newObj.getVendorObject();
			String managerId = ((LBVirtualServer) newObj.getVendorObject()).getCprops().getManagerId();
			// Deterministic GUID from manager id and FQDN, so each run updates the same core
			// server.
			String lbCoreVSGuid = generateGuid(managerId,
					gdVirtualServer.getCprops().getFqdn());
			LBCoreVirtualServer lbCoreVS = (LBCoreVirtualServer) sessionUtils.getOrCreateObject(customerId,
					lbCoreVSGuid, ObjectType.VIRTUAL_SERVER, BaseCoreEntity.PropertyName._canonical.name());
			lbCoreVS.setManager(getManagerRef(newObj, customerId));
			lbCoreVS.setName(gdVirtualServer.getCprops().getName());
			lbCoreVS.setObjectGuid(lbCoreVSGuid);
			lbCoreVS.setVendorId(gdVirtualServer.getCprops().getVendorId());
			lbCoreVS.setAddressTransEnabled(gdVirtualServer.getAddressTransEnabled());
			lbCoreVS.setPortTransEnabled(gdVirtualServer.getPortTransEnabled());
			lbCoreVS.setConnectionLimit(gdVirtualServer.getConnectionLimit());
			if (gdVirtualServer.hasDeviceInfo()) {
				DeviceInfo di = gdVirtualServer.getDeviceInfo();
				lbCoreVS.setVendor(VendorType.getNormalizedVendorName(di.getVendor()));
				lbCoreVS.setSerial(di.getSerial());
				lbCoreVS.setModel(di.getModel());
			}
			// An inner try keeps a bad or missing IP from aborting the whole transform; the server
			// is then returned without addresses, service port, device type or NIC.
			try {
				// The destination is always stored as a /32 host address, while the source keeps
				// the prefix length it was reported with.
				IpAddress destIP = IpAddress.create(gdVirtualServer.getDestIP().getIpAddr(), 32);
				lbCoreVS.setDestIP(destIP);
				IpAddress sourceIP = IpAddress.create(gdVirtualServer.getSourceIP().getIpAddr(), gdVirtualServer.getSourceIP().getPrefixLen());
				lbCoreVS.setSourceIP(sourceIP);
				lbCoreVS.setServicePort(gdVirtualServer.getServicePort());
				lbCoreVS.setLbDeviceType(GLBDeviceType.F5);
				// The NIC's GUID is the server's FQDN with a "VSNIC-" prefix under the same
				// manager, so each server maps to exactly one NIC.
				String vsnicGuid = generateGuid(managerId, "VSNIC-" + gdVirtualServer.getCprops().getFqdn());
				VirtualServerNIC vsNic = (VirtualServerNIC) sessionUtils
						.getOrCreateObject(customerId, vsnicGuid, ObjectType.VS_NIC, BaseCoreEntity.PropertyName._canonical.name());
				vsNic.addIpAddress(destIP);
				// The subtype set is replaced with one holding only the NIC type number.
				Set<Integer> subtypeslist = new HashSet<Integer>();
				subtypeslist.add(ObjectType.VS_NIC.getNumber());
				vsNic.setSubTypes(subtypeslist);
				// The NIC is stored with a reference back to the server built from the server's
				// GUID, and the server then points to the stored NIC.
				vsNic.setVsRef(sessionUtils.createRef(customerId, lbCoreVS.getObjectGuid(),
						ObjectType.VIRTUAL_SERVER));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsNic,
						DebugContext.create(this.getClass().getCanonicalName()));
				lbCoreVS.setVsNic(Reference.createCanonicalRef(vsNic));
			} catch (Exception e) {
				logger.error("Failure while adding source/dest IP address to virtual server", e);
			}
			// The pool is optional; without one the server keeps whatever pool reference it had
			// before.
			if (gdVirtualServer.hasLbPool()) {
				lbCoreVS.setPool(getRef(gdVirtualServer.getLbPool(), customerId, managerId));
			}
			else {
				logger.info("Virtual Server {} has no associated pools",
						((LBVirtualServer) newObj.getVendorObject()).getCprops().getFqdn());
			}
			// Both the server type and state map by enum constant name, so vendor and core enums
			// must keep matching names.
			lbCoreVS.setLbType(GLBVSType.getType(gdVirtualServer.getLbtype().name()));
			lbCoreVS.setLbDevice(getRef(gdVirtualServer.getLbDevice(), customerId, managerId));
			lbCoreVS.setState(GLBSEPState.getType(gdVirtualServer.getState().name()));
			// Each vendor VLAN range is copied as a new core VLAN with the same start and end and
			// added to the server.
			if (gdVirtualServer.getVlansCount() > 0) {
				for (Vlan gdVlan : gdVirtualServer.getVlansList()) {
					com.pelvanix.model.core.Vlan vlan = new com.pelvanix.model.core.Vlan();
					vlan.setStart(gdVlan.getStart());
					vlan.setEnd(gdVlan.getEnd());
					lbCoreVS.addVlan(vlan);
				}
			}
			// The server is added before event generation, so a failure there still returns it.
			ret.add(lbCoreVS);
			ModelKey lbCoreVSMK = sessionUtils.getOrCreateModelKey(customerId, lbCoreVSGuid, ObjectType.VIRTUAL_SERVER);
			// Down events are stamped with the current wall-clock time at this call.
			sdms.addAll(LBUtils.generateEventIfVirtualServerIsDown(lbCoreVS, lbCoreVSMK,
					System.currentTimeMillis()));
		} catch (Exception e) {
			logger.error("Exception while processing virtual server {}: ",
					((LBVirtualServer) newObj.getVendorObject()).getCprops().getFqdn(), e);
		}
		// Runs whether or not processing failed, since it follows the catch block.
		logger.info("Finished processing virtual server {}",
				((LBVirtualServer) newObj.getVendorObject()).getCprops().getFqdn());
		return ret;
	}

	@Override
	protected GDLBVirtualServerCoreEntity createCoreEntityInstance() {
		return new GDLBVirtualServerCoreEntity();
	}
}
