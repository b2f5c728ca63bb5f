/*
 * Static helpers that keep references between NSX entities, VMs, physical NICs and hosts in step.
 * They do this by building generic reference update messages and appending them to a list the
 * caller supplies, rather than writing to the store. One path walks a VM's vnics through stored
 * VM-vnic-to-pnic paths to switch ports and adds or removes a device key in each port's
 * connectedDevices. Another picks the single powered-on VM that owns a set of IP addresses. A
 * third moves an entity's appliance VM: it reads and writes the entity's server reference
 * reflectively and updates the VM's roles and the host's managementDevices.
 */
package com.pelvanix.programs.store.vmware;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.FieldUpdateData.ActionTypeEnum;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXProgramUtils {
	public static final Logger logger = LoggerFactory.getLogger(NSXProgramUtils.class.getName());

	/**
	 * Thin wrapper that fixes the action to ADD.
	 */
	public static void addGenericRefSdmToAddDeviceRefToPnic(VirtualMachineData vm, ModelKey deviceMK, int customerId,
			ISession session, List<SelfDescribingMessageDO> sdms) throws Exception {
		createGenericRefSDMforDeviceRef(vm, deviceMK, customerId, session, sdms, ActionTypeEnum.ADD);
	}

	/**
	 * Thin wrapper that fixes the action to REMOVE.
	 */
	public static void addGenericRefSdmToRemoveDeviceRefFromPnic(VirtualMachineData vm, ModelKey deviceMK,
			int customerId, ISession session, List<SelfDescribingMessageDO> sdms) throws Exception {
		createGenericRefSDMforDeviceRef(vm, deviceMK, customerId, session, sdms, ActionTypeEnum.REMOVE);
	}
	
	/**
	 * A null VM is logged and returns with sdms untouched; missing vnics, anchors, switch ports or
	 * hosts are logged and skipped one by one, while exceptions from session reads propagate to
	 * the caller.
	 */
	public static void createGenericRefSDMforDeviceRef(VirtualMachineData vm, ModelKey deviceMK, int customerId, ISession session, 
			List<SelfDescribingMessageDO> sdms, ActionTypeEnum actionType) throws Exception {
		if (vm == null) {
			logger.error("VM is null for device - {}", deviceMK);
			return;
		}
		
		// A set, so a switch port reached from several vnics still gets only one message.
		Set<ModelKey> pnics = new HashSet<ModelKey>();
		for (Reference ref : vm.getVnics()) {
			Vnic vnic = (Vnic) session.get(ref.getModelKey(), PropertyName._canonical.name()).get();
			if (vnic == null) {
				logger.info("vnic {} is null while creating reference sdm for edge device {}", ref.getModelKey(), deviceMK);
				continue;
			}
		
			if (vnic.getPathsAnchorEntity() == null) {
				logger.info("PathsAnchorEntity is null for vnic {} while creating reference sdm for edge device {}", ref.getModelKey(), deviceMK);
				continue;
			}
			PathsAnchorEntity pathsAnchor = (PathsAnchorEntity) session.get(
					vnic.getPathsAnchorEntity().getModelKey(), PropertyName._canonical.name()).get();
			SessionBackedEntitySource source = new SessionBackedEntitySource(session);
			Iterable<PathsEntity> paths = PathUtils.getPaths(source, pathsAnchor, PathType.VM_VNIC_TO_PNIC_PATH);
			for (PathsEntity input: paths) {
				// Paths with no end node are ignored; the end node is taken as the pnic's model
				// key.
				if (input != null && input.getEndNode() != null)
					pnics.add(input.getEndNode());
			}
		}
		
		for (ModelKey pnicMK: pnics) {
			SwitchPort switchPort = (SwitchPort) session.get(pnicMK, PropertyName._canonical.name()).get();
			if (switchPort == null) {
				logger.info("switchPort {} is null while creating reference sdm for edge device {}", pnicMK, deviceMK);
				continue;
			}
			
			// The existing-reference check applies only to ADD; a REMOVE message is built even
			// when the device is not listed on the port.
			if(ActionTypeEnum.ADD.equals(actionType) && hasDeviceRefExistInPnic(switchPort, deviceMK)) {
				logger.info("Skipping of creating the reference sdm because the edge mk {} is already present in pnic {}", deviceMK, pnicMK);
				continue;
			}

			if(switchPort.getDevice() == null) {
				logger.info("Skipping of creating the reference sdm because the host is null for pnic {} ", pnicMK);
				continue;
			}
			
			// The host is read only for its vendor id, which is stamped on the message.
			HostData hostData = (HostData) session.get(switchPort.getDevice().getModelKey(), PropertyName._canonical.name()).get();
			if(hostData == null) {
				logger.info("Skipping of creating the reference sdm because the host entity {} is null for pnic {} ", switchPort.getDevice().getModelKey(), pnicMK);
				continue;
			}
			
			// Prepare the sdm for Generic Reference
			List<FieldUpdateData> fieldUpdateDataList = new ArrayList<FieldUpdateData>();  
			// A single field update on connectedDevices carries the device's key string, not its
			// full ModelKey.
			fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(actionType, "connectedDevices", Lists.newArrayList(deviceMK.getKey())));
			// The message targets the switch port by key and carries the customer id, the host's
			// vendor id and the session's init time.
			SelfDescribingMessageDO sdm = GenericReferenceUtils.createGenericReferenceSDM(switchPort.getModelKey().getKey(), 
					fieldUpdateDataList, 0, customerId, hostData.getVendorId(), session.getSessionInitTime(), "com.pelvanix.model.update.fieldRef");
			sdms.add(sdm);
		}	
	}
	
	/**
	 * Linear scan comparing full ModelKeys with equals; an empty connectedDevices list yields
	 * false.
	 */
	public static boolean hasDeviceRefExistInPnic(SwitchPort switchPort, ModelKey deviceMk) {
		for(Reference ref: switchPort.getConnectedDevices()) {
			if(ref.getModelKey().equals(deviceMk)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each IP is looked up separately, and a lookup that throws is logged so that IP adds nothing.
	 * The VM keys from all IPs are merged and loaded, then filtered to powered-on VMs. A VM is
	 * returned only when exactly one remains; otherwise, or on any exception, the result is null.
	 */
	public static VirtualMachineData getManagementVmByIPsForNSXTEntity(int customerId, String entityMk,
			List<String> ipAddresses, ConfigStore configStore, long currentTime, SessionUtils sessionUtils) {
		// A null returned from the flatMap function is treated by Java streams as an empty stream.
		List<ModelKey> vmMks = ipAddresses.stream().flatMap(ipAddress -> {
			try {

				List<ModelKey> vmsByIp = ProgramUtils.getVMByIp(customerId, configStore, ipAddress, currentTime,
						new HashMap<>(), true);
				if (!NullOrEmpty.isFalse(vmsByIp))
					return null;
				return vmsByIp.stream();
			} catch (Exception e1) {
				logger.error("Error while finding VM with IP - {} for entity - {}", ipAddress, entityMk, e1);
				return null;
			}
		}).filter(Objects::nonNull).collect(Collectors.toList());

		logger.info("Found {} vmMks  for ipAddresses-{}.", vmMks.size(), String.join(",", ipAddresses));

		// An exception while loading the VMs or reading their power state is logged through
		// CommonUtils and ends in the null return.
		try {

			// List of vms with these IP Address
			List<VirtualMachineData> vms = Lists
					.newArrayList(sessionUtils.<VirtualMachineData>getEntities(vmMks, PropertyName._canonical.name()).get());

			// Reduce to only powered-on vms
			vms = vms.stream()
					.filter(vm -> "POWEREDON".equalsIgnoreCase(vm.getRuntime().getPowerState()))
					.collect(Collectors.toList());

			// Return only if we have found exactly one vm
			if (NullOrEmpty.isFalse(vms)) {
				// Two IPs resolving to two powered-on VMs give size 2, so the error is logged and
				// null is returned rather than a guess.
				if (vms.size() == 1) {
					return vms.get(0);
				} else {
					logger.error(
							"Can't determine VM for management host from list of VMs deterministically for entity - {} and vms found - {}",
							entityMk, vms.stream().map(vm -> vm.getModelKey().getKey()).collect(Collectors.joining(",")));
				}
			} else {
				logger.info("Could not find any VM with IPs - {} for entity - {}", String.join(",", ipAddresses),
						entityMk);
			}
		} catch (Exception e) {
			CommonUtils.logException(logger, e, String.format("Exception occurred while getting ManagementVMsForNSXTEntity - %s and ipAddresses - %s", entityMk, String.join(",", ipAddresses)), new HashSet<String>());
		}
			
		return null;
	}

	/**
	 * The getter is resolved by reflection on the class registered for the entity's object type,
	 * and its public no-argument getServer is called. A missing method, a failed call or a result
	 * that is not a Reference is logged and yields null.
	 */
	public static Reference getDeviceForNSXTEntity(IEntity entity) {
		try {
			if (entity == null) {
				logger.error("Can't execute getDevice as entity is null");
				return null;
			}
			if (entity.getModelKey() != null) {
				Class<?> clazz = ModelObjectMapper.getClassForId(entity.getModelKey().getObjectType());
				Method getDevice = clazz.getMethod("getServer");
				return (Reference) getDevice.invoke(entity);
			} else {
				logger.error("ModelKey not set in entity - {}", entity.getObjectGuid());
			}
		} catch (Exception e) {
			logger.error("Couldn't get device for entity - {}", entity.getObjectGuid(), e);
		}
		return null;
	}

	/**
	 * Setter counterpart that calls setServer(Reference) reflectively; any failure is logged and
	 * swallowed, leaving the entity unchanged.
	 */
	public static void setDeviceForNSXTEntity(IEntity entity, Reference device) {
		try {
			if (entity == null) {
				logger.error("Can't execute setDevice as entity is null");
				return;
			}
			if (entity.getModelKey() != null) {
				Class<?> clazz = ModelObjectMapper.getClassForId(entity.getModelKey().getObjectType());
				Method setDevice = clazz.getMethod("setServer", Reference.class);
				setDevice.invoke(entity, device);
			} else {
				logger.error("ModelKey not set in entity - {}", entity.getObjectGuid());
			}
		} catch (Exception e) {
			logger.error("Couldn't set device for entity - {}", entity.getObjectGuid(), e);
		}
	}

	/**
	 * VMs are compared by key string. If the old and new VMs differ, remove messages go to the old
	 * VM's roles and its host's managementDevices. Add messages then go to the new VM's roles and
	 * its host, and the entity's server reference is repointed. For example, old key A and new key
	 * B give a remove from A and an add to B. Equal keys produce nothing. The logger parameter
	 * shadows the static one.
	 */
	public static void updateDeviceAndAddGenericRefSdms(int customerId, List<SelfDescribingMessageDO> sdms,
			IEntity entity, VirtualMachineData newApplianceVm, ISession session, Logger logger) {
		try {
			Reference oldApplianceVmRef = getDeviceForNSXTEntity(entity);
			if (oldApplianceVmRef != null && (newApplianceVm == null
					|| !newApplianceVm.getModelKey().getKey().equals(oldApplianceVmRef.getModelKey().getKey()))) {
				// Only a reference to the old VM is held, so it is loaded from the session; if it
				// is absent, no remove messages are built.
				VirtualMachineData oldApplianceVm = (VirtualMachineData) session
						.get(oldApplianceVmRef.getModelKey(), PropertyName._canonical.name()).get();
				if (oldApplianceVm != null) {
					sdms.add(GenericReferenceUtils.getGenericRefSdm(oldApplianceVm.getModelKey(),
							Lists.newArrayList(entity.getModelKey()), customerId,
							"roles", session, oldApplianceVm.getVendorId(), ActionTypeEnum.REMOVE,
							"com.pelvanix.model.update.fieldRef"));
					// The host comes from the stored old VM, so the removal targets the host that
					// VM was on when it was stored.
					Reference oldHostRef = oldApplianceVm.getHost();
					if (oldHostRef != null) {
						logger.info("VM changed. Getting sdm to remove host - {} from entity - {}",
								oldHostRef.getModelKey(), entity.getModelKey());
						
						SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(oldHostRef.getModelKey(),
								Lists.newArrayList(entity.getModelKey()), customerId,
								"managementDevices", session, ActionTypeEnum.REMOVE, "com.pelvanix.model.update.managementHostFieldRef");
						// A null host message is only logged; the roles removal already added
						// stays in sdms.
						if (sdm != null)
							sdms.add(sdm);
						else
							logger.error("Couldn't get Generic Ref Sdm to remove managementDeviceMks from host - {}",
									oldHostRef.getModelKey());
					}
				} else {
					logger.error("Couldn't fetch vm - {} for entity - {}", oldApplianceVmRef.getModelKey(),
							entity.getModelKey());
				}
			}

			// A null new VM means only the removal above happens, and the server reference is left
			// as it was.
			if (newApplianceVm != null && (oldApplianceVmRef == null
					|| !newApplianceVm.getModelKey().getKey().equals(oldApplianceVmRef.getModelKey().getKey()))) {
				SelfDescribingMessageDO genericReferenceSdm = GenericReferenceUtils
						.getGenericRefSdm(newApplianceVm.getModelKey(), Lists.newArrayList(entity.getModelKey()),
								customerId, "roles", session, newApplianceVm.getVendorId(),
								ActionTypeEnum.ADD,
								"com.pelvanix.model.update.fieldRef");
				sdms.add(genericReferenceSdm);
				// The entity's server reference changes in memory here, while the VM and host
				// changes exist only as messages in sdms.
				setDeviceForNSXTEntity(entity, Reference.createCanonicalRef(newApplianceVm));
				
				Reference hostRef = newApplianceVm.getHost();
				if (hostRef != null) {
					logger.info("Setting host with modelKey - {} in tn - {}", hostRef.getModelKey(), entity.getVendorId());
					SelfDescribingMessageDO sdm = GenericReferenceUtils
							.getGenericRefSdm(hostRef.getModelKey(), Lists.newArrayList(entity.getModelKey()),
									customerId, "managementDevices", session, 
									ActionTypeEnum.ADD,  "com.pelvanix.model.update.managementHostFieldRef");
	
					// A null host message is only logged, and the roles message and server
					// reference already set are kept.
					if (sdm != null)
						sdms.add(sdm);
					else
						logger.error("Couldn't get Generic Ref Sdm to add managementDeviceMks to host - {}", hostRef.getModelKey());
				}
				
			}
		} catch (Exception e) {
			// An exception stops the remaining steps, and messages already appended to sdms stay
			// there.
			logger.error("Couldn't set device in entity - {}.", entity.getModelKey(), e);
		}
	}
}
