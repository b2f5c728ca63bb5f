/*
 * Maps a load-balancer service node reported by a generic device into a core service-node entity,
 * and keeps a two-way link between that node and the virtual machine that owns its IP address.
 * transform finds or creates the core node under a GUID built from the manager id and FQDN, then
 * copies its name, address, state, pool members, device and hardware details. It then looks up a
 * VM by the node's IP. When a VM is found it moves the VM back-reference and closes open NIC and
 * VM-down events. Otherwise it emits VM-down events and, from the lookup's error codes, may open
 * or close a multiple-NIC event.
 */
package com.pelvanix.programs.store.genericdevice.genericlb;

import com.google.common.base.Stopwatch;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericdevice.DeviceInfo;
import com.pelvanix.model.genericdevice.LBServiceNode;
import com.pelvanix.model.genericdevice.loadbalancer.GDLBServiceNodeCoreEntity;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.genericdevice.BaseGDStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.utils.LBUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GDLBServiceNodeStoreConfigProgram extends BaseGDStoreConfigProgram<GDLBServiceNodeCoreEntity> {
	/**
	 * Returns a one-element list with the core node, or an empty list if any step throws, since
	 * the node is added only after all linking is done. Events are appended to the caller's sdms
	 * list.
	 */
	@Override
	protected List<IEntity> transform(GDLBServiceNodeCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopWatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}",
				((LBServiceNode) newObj.getVendorObject()).getCprops().getFqdn(), customerId);
		List<IEntity> ret = new ArrayList<IEntity>();
		try {
			LBServiceNode gdLBServiceNode = (LBServiceNode) newObj.getVendorObject();
			String managerId = ((LBServiceNode) newObj.getVendorObject()).getCprops().getManagerId();
			// The same manager id and FQDN always give the same GUID, so repeated runs update one
			// core node instead of creating duplicates.
			String lbCoreServiceNodeGuid = generateGuid(managerId,
					gdLBServiceNode.getCprops().getFqdn());
			LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) sessionUtils.getOrCreateObject(customerId,
					lbCoreServiceNodeGuid, ObjectType.SERVICE_NODE, BaseCoreEntity.PropertyName._canonical.name());
			lbCoreServiceNode.setManager(getManagerRef(newObj, customerId));
			lbCoreServiceNode.setDescription(gdLBServiceNode.getCprops().getDescription());
			lbCoreServiceNode.setName(gdLBServiceNode.getCprops().getName());
			lbCoreServiceNode.setObjectGuid(lbCoreServiceNodeGuid);
			lbCoreServiceNode.setVendorId(gdLBServiceNode.getCprops().getVendorId());
			String ipAddressStr = gdLBServiceNode.getIpaddress().getIpAddr();
			IpAddress ipAddress = null;
			// Only IPv4 addresses are kept, as /32 host addresses; an empty or non-IPv4 value
			// leaves the node's IP null, which later blocks VM linking.
			if (NullOrEmpty.isFalse(ipAddressStr) && IpAddress.isIpV4(ipAddressStr)) {
				ipAddress = IpAddress.create(ipAddressStr, 32);
			} else {
				logger.warn("IPV6 {} ip found for {} service node", ipAddressStr,
						gdLBServiceNode.getCprops().getFqdn());
			}
			lbCoreServiceNode.setIpAddress(ipAddress);
			// The vendor state enum is mapped to the core state by its constant name, so both
			// enums must use matching names.
			lbCoreServiceNode.setState(GLBSEPState.getType(gdLBServiceNode.getState().name()));
			lbCoreServiceNode.setName(gdLBServiceNode.getCprops().getName());
			Set<Reference> poolMembers = new HashSet<Reference>();
			// A null member list is treated as empty, so the node then gets an empty member set
			// rather than failing.
			poolMembers.addAll(getRefs(CollectionUtils.emptyIfNull(gdLBServiceNode.getMemberReferencesList()), customerId,
					managerId));
			lbCoreServiceNode.setMembers(poolMembers);
			lbCoreServiceNode.setLbDevice(getRef(gdLBServiceNode.getLbDevice(), customerId, managerId));
			if (gdLBServiceNode.hasDeviceInfo()) {
				DeviceInfo di = gdLBServiceNode.getDeviceInfo();
				lbCoreServiceNode.setVendor(VendorType.getNormalizedVendorName(di.getVendor()));
				lbCoreServiceNode.setSerial(di.getSerial());
				lbCoreServiceNode.setModel(di.getModel());
			}
			// The VM lookup fills this map with error codes keyed to references;
			// openVnicNotFoundEvent reads it when no VM is returned.
			Map<Integer, Set<Reference>> errors = new HashMap<>();
			ModelKey vmMK = ProgramUtils.getVMByIp(customerId, configStore, gdLBServiceNode.getIpaddress().getIpAddr(),
					this.currentTime, errors);
			ModelKey snMK = sessionUtils.getOrCreateModelKey(customerId, lbCoreServiceNodeGuid,
					ObjectType.SERVICE_NODE);
			// Linking needs both a VM match and a usable IPv4 address; a VM found for a non-IPv4
			// string still takes the not-found branch.
			if (vmMK != null && ipAddress != null) {
				Reference oldVmRef = lbCoreServiceNode.getVmRef();
				lbCoreServiceNode.setVmRef(new Reference(vmMK));
				VirtualMachineData vm = session.<VirtualMachineData>get(vmMK, BaseCoreEntity.PropertyName._canonical.name()).get();
				// A model key means the node was loaded from the store rather than newly created,
				// so an earlier VM link may need to be undone.
				if (lbCoreServiceNode.getModelKey() != null) {
					logger.info("Service Node {} already exists, checking if VMs have changed",
							lbCoreServiceNode.getObjectGuid());
					// If the IP now resolves to a different VM, the old VM's back-reference to
					// this node is removed and that VM is stored again, so the node is not listed
					// under two VMs.
					if (oldVmRef != null && oldVmRef.getModelKey() != null
							&& !vm.getModelKey().equals(oldVmRef.getModelKey())) {
						logger.info(
								"Service node {} was earlier referring to VM {} and is now referring to VM {} with MK {}",
								lbCoreServiceNode.getObjectGuid(),
								oldVmRef.getModelKey(),
								vm.getName(), vm.getModelKey());
						VirtualMachineData oldVM = session
								.<VirtualMachineData>get(oldVmRef.getModelKey(),
										BaseCoreEntity.PropertyName._canonical.name())
								.get();
						if (oldVM != null) {
							logger.info("Removing self reference from old VM");
							oldVM.getLbServiceNodes().remove(new Reference(lbCoreServiceNode.getModelKey()));
							session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), oldVM,
									DebugContext.create(this.getClass().getCanonicalName()));
						}
					} else {
						logger.info("old and new VM are same");
					}
				} else {
					// A new node is stored before the VM is updated, because the back-reference
					// added next reads the node's model key.
					session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCoreServiceNode,
							DebugContext.create(this.getClass().getCanonicalName()));
				}
				// The VM always gets a reference back to this node and is stored again, whether
				// the node is new, unchanged or moved from another VM.
				vm.addLbServiceNode(new Reference(lbCoreServiceNode.getModelKey()));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vm,
						DebugContext.create(this.getClass().getCanonicalName()));
				// A successful VM match closes both the multiple-NIC and the VM-down events for
				// this node.
				closeVnicNotFoundEvent(snMK, customerId, sdms, lbCoreServiceNode.getManager().getModelKey());
			} else {
				logger.error("Failed to find any VM for IP {}", gdLBServiceNode.getIpaddress().getIpAddr());
				ModelKey lbCoreServiceNodeMK = sessionUtils.getOrCreateModelKey(customerId, lbCoreServiceNodeGuid,
						ObjectType.SERVICE_NODE);
				// The VM-down check takes the node, its model key and its pool members, and its
				// events are always appended in this branch.
				sdms.addAll(LBUtils.generateEventIfVMIsDown(lbCoreServiceNode, lbCoreServiceNodeMK, poolMembers,
						this.session, this.currentTime));
				// NIC events are considered only when the VM lookup recorded an error.
				if (!errors.isEmpty()) {
					openVnicNotFoundEvent(errors, snMK, poolMembers, customerId, sdms,
							lbCoreServiceNode.getManager().getModelKey());
				}
			}
			ret.add(lbCoreServiceNode);
		} catch (Exception e) {
			logger.error("failure in servicenode", e);
		}
		return ret;
	}

	@Override
	protected GDLBServiceNodeCoreEntity createCoreEntityInstance() {
		return new GDLBServiceNodeCoreEntity();
	}

	/**
	 * Acts only when the lookup reported exactly one error code and the pool members resolve to
	 * related model keys. Any exception, including an empty map on a findFirst().get() call, is
	 * caught and logged.
	 */
	private void openVnicNotFoundEvent(Map<Integer, Set<Reference>> errorMap, ModelKey snMK,
			Set<Reference> poolMembers, int customerId, List<SelfDescribingMessageDO> sdms,
			ModelKey managerModelKey) {
		try {
			if (errorMap.size() != 1) {
				return;
			}
			// The first entry of this map says whether related keys were found; a false key ends
			// the method with no event.
			Map<Boolean, Set<ModelKey>> relatedMkMap = LBUtils.getRelatedModelKeys(poolMembers, session);
			if (!relatedMkMap.keySet().stream().findFirst().get()) {
				return;
			}
			List<ModelKey> relatedMks = new ArrayList<>(relatedMkMap.values().stream().findFirst().get());
			// error codes reported by the VM lookup: 7001 multiple NICs, 7002 resolved, 7003 no VM
			if(errorMap.keySet().stream().findFirst().get().equals(7001)){
				// The multiple-NIC event is opened with the members' related model keys and, as
				// its payload, the references recorded for this error code.
				sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(
					ObjectType.LBServiceNodeMultipleNicFoundEvent, snMK,
					relatedMks, managerModelKey,
					CustomEventInfo.OperationType.OPEN, this.currentTime, errorMap.values().stream().findFirst().get(), null));
			} else if(errorMap.keySet().stream().findFirst().get().equals(7002)){
				// This code closes any open multiple-NIC event instead of opening one, with an
				// empty related-key list.
				sdms.add(NSXTSdmUtils.createCustomEventSDM(
						ObjectType.LBServiceNodeMultipleNicFoundEvent,
						snMK, new ArrayList<>(), managerModelKey,
						CustomEventInfo.OperationType.CLOSE, this.currentTime));
			} else if(errorMap.keySet().stream().findFirst().get().equals(7003)){
				// No event is made for this code; the node is taken to be a physical server.
				logger.error("Ignoring IP not found event generation for service node mk {} assuming physical server", snMK);
			}
		} catch (Exception e) {
			logger.error("Exception while generating lb virtual server events", e);
		}
	}


	/**
	 * Appends CLOSE events for both the multiple-NIC and VM-down event types with empty
	 * related-key lists; a failure while building either event is logged, and events already added
	 * stay in sdms.
	 */
	private void closeVnicNotFoundEvent(ModelKey snMK, int customerId, List<SelfDescribingMessageDO> sdms,
			ModelKey managerModelKey) {
		try {
			sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.LBServiceNodeMultipleNicFoundEvent,
					snMK, new ArrayList<>(),
					managerModelKey, CustomEventInfo.OperationType.CLOSE, this.currentTime));
			sdms.add(NSXTSdmUtils.createCustomEventSDM(
					ObjectType.LBPoolMemberVMDownEvent,
					snMK, new ArrayList<>(), managerModelKey,
					CustomEventInfo.OperationType.CLOSE, this.currentTime));
		} catch(Exception e) {
			logger.error("Exception during closing lb virtual server events", e);
		}
	}
}
