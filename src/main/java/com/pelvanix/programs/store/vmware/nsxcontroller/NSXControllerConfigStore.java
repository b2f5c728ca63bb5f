/*
 * Builds or updates the stored NSX controller entity from one controller description, along with
 * its VM, appliance and reference-update messages. map derives the controller guid from the
 * controller id and the cluster guid, loads the existing entity or starts a new one, and copies
 * the scalar fields. It then resolves the VM, host, resource pool and datastore references through
 * the vCenter linked to the NSX manager. setAppliance stores a server appliance that carries the
 * syslog settings. When the VM is found, it gets a controller role and the appliance reference and
 * is stored, and messages adding the controller to the host's management devices and to pnics are
 * appended to the caller's list.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.ServerAppliance;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.SysLogServerData;
import com.pelvanix.model.vmware.nsx.v4_0.Controller;
import com.pelvanix.model.vmware.nsx.v4_0.SyslogServer;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;

public class NSXControllerConfigStore {
	private final ScopeType scopeType;
	private Logger logger;
	private int customerId;
	private final ISession session;
	private final VmwareUtils vmwareUtils;
	private final SessionUtils sessionUtils;
	private Controller controller;
	private Reference controllerClusterRef;
	private Reference managerRef;
	private String NSXManagerMgrId;
	private IEntityAssociationService iIdEntityAssociateService;

	public NSXControllerConfigStore(Logger logger, ISession session,
			int customerId, Controller controller,
			Reference controllerClusterRef, Reference managerRef,
			String NSXManagerMgrId, ScopeType scopeType) {
		super();
		this.logger = logger;
		this.session = session;
		this.customerId = customerId;
		this.controller = controller;
		this.controllerClusterRef = controllerClusterRef;
		this.managerRef = managerRef;
		this.NSXManagerMgrId = NSXManagerMgrId;
		this.vmwareUtils = new VmwareUtils(this.session);
		this.sessionUtils = new SessionUtils(this.session);
		this.scopeType = scopeType;
		this.iIdEntityAssociateService = new EntityAssociationService(
				this.session);
	}

	/**
	 * Returns null without storing anything when the controller id is blank. The sdms list belongs
	 * to the caller and receives the generated update messages. Any failure inside the try block
	 * is logged with the controller guid and rethrown unchecked.
	 */
	public Reference map(List<SelfDescribingMessageDO> sdms){

		if (controller.getId().trim().isEmpty()) {
			return null;
		}
		String controllerGuid = VMwareModelUtils.getNSXControllerGuid(
				controller.getId(),
				controllerClusterRef.getObjectGuid());
		NSXController data = getOrCreateNSXControllerData(controllerGuid);
		data.setObjectGuid(controllerGuid);
		data.setManager(managerRef);
		data.setId(controller.getId());
		data.setStatus((controller.getStatus()));
		data.setVersion(controller.getVersion());
		data.setUpgradeAvailable(controller.getUpgradeAvailable());
		data.setControllerCluster(controllerClusterRef);
		// The controller address is stored as a single-host /32 prefix.
		data.setIpAddress((IpV4Address) IpV4Address.create(controller.getIpAddress(), 32));
		data.setScopeType(this.scopeType);
		
		try {
			VirtualMachineData vm = setControllerVirtualMachine(data);
			setControllerHost(data);
			setControllerResourcePool(data);
			setDatastore(data);
			setAppliance(data);
			// This must run after setAppliance so that the VM picks up the appliance reference
			// just set on data; the VM already carries the controller role added in
			// setControllerVirtualMachine.
			if(vm != null) {
				vm.setAppliance(data.getAppliance());
				session.store(customerId,
						BaseCoreEntity.PropertyName._canonical.name(), vm,
						DebugContext.create(this.getClass().getName()));
				ModelKey hostMk = vm.getHost() != null? vm.getHost().getModelKey(): null;
				// A model key is created for a new entity here because the host update message is
				// built from it before the controller itself is stored.
				if(data.getModelKey() == null){
					data.setModelKey(sessionUtils.getOrCreateModelKey(customerId, data.getObjectGuid(), ObjectType.NSX_CONTROLLER));
				}
				SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(
						hostMk, Lists.newArrayList(data.getModelKey()),
						customerId, "managementDevices", session,
						FieldUpdateData.ActionTypeEnum.ADD,
						"com.pelvanix.model.update.managementHostFieldRef");
				// A null message is only logged, and the controller is still stored afterwards.
				if (sdm != null)
					sdms.add(sdm);
				else
					logger.error(
							"Couldn't get Generic Ref Sdm to add managementDeviceMks to host - {}",
							hostMk);

				NSXProgramUtils.addGenericRefSdmToAddDeviceRefToPnic(vm,
						data.getModelKey(), customerId, session, sdms);
			}

			// The reference name is whatever setControllerVirtualMachine chose: the controller
			// name, or the id when there is no name.
			Reference controllerRef = sessionUtils.createRefWithName(customerId, controllerGuid, ObjectType.NSX_CONTROLLER, data.getName());

			// Registers an association for the controller's model key under the manager, keyed by
			// an alternate guid built from the cluster guid and the controller IP address.
			iIdEntityAssociateService
					.add(customerId, controllerRef.getModelKey(),
							managerRef, NSXManagerMgrId,
							NSXController
									.getNSXControllerAlternateGuid(
											controllerClusterRef
													.getObjectGuid(),
											controller
													.getIpAddress()));
			logger.info(
					"Storing NSX Controller MK: {}, id: {}",
					controllerRef.getModelKey(), controller.getId());
			session.store(customerId,
					BaseCoreEntity.PropertyName._canonical.name(), data,
					DebugContext.create(this.getClass().getName()));
			return controllerRef;
		} catch (Exception e) {
			String msg = String.format("Error in mapping NSX Controller object [%s] error [%s]",controllerGuid,e.getMessage());
			logger.error(msg, e);
			throw Throwables.propagate(e);
		}


	}

	/**
	 * Returns the stored canonical controller for this guid, or a new NSXController when none is
	 * stored. Runtime exceptions from the lookup pass through unchanged, and checked ones are
	 * wrapped in RuntimeException.
	 */
	private NSXController getOrCreateNSXControllerData(String controllerGuid)
	 {
		 try {
			NSXController nsxController = (NSXController) sessionUtils
					 .get(customerId, controllerGuid, ObjectType.NSX_CONTROLLER, BaseCoreEntity.PropertyName._canonical.name()).get();
			 if(nsxController != null) return nsxController;
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException(e.getMessage(), e);
		}
		return new NSXController();
	}

	/**
	 * Also sets the entity name, falling back to the controller id. Returns null when the
	 * controller has no VM info or the VM reference cannot be resolved, and also returns null,
	 * with an error logged, when the referenced VM is not stored.
	 */
	private VirtualMachineData setControllerVirtualMachine(NSXController data)
			throws Exception {
		if (controller.getName() != null)
			data.setName(controller.getName());
		else
			data.setName(controller.getId());

		if (controller.getVirtualMachineInfo() != null) {
			String objectId = controller.getVirtualMachineInfo().getObjectId();
			logger.info("NSX controller VM Id: {} for nsx manager {}", objectId,
					NSXManagerMgrId);
			data.setVm(getObjectReference(objectId, ObjectType.VM));
			Reference controllerRef = sessionUtils.createRef(customerId,
					data.getObjectGuid(), ObjectType.NSX_CONTROLLER);
			Reference controllerVMRef = data.getVm();
			if (controllerVMRef != null) {
				VirtualMachineData conVM = (VirtualMachineData) session
						.get(controllerVMRef.getModelKey(),
								BaseCoreEntity.PropertyName._canonical.name())
						.get();
				if (conVM != null) {
					logger.info("Adding role {} to vm {}",
							controllerRef.getModelKey(),
							controllerVMRef.getModelKey());
					conVM.addRole(controllerRef);
				} else {
					logger.error("Controller VM not found for id {}",
							controllerRef.getModelKey());
				}
				return conVM;
			}
		}
		return null;
	}

	private void setControllerHost(NSXController data) throws Exception {
		if (controller.getHostInfo() != null) {
			String objectId = controller.getHostInfo().getObjectId();
			logger.info("NSX controller VM Host Id: {} for nsx manager {}",
					objectId, NSXManagerMgrId);
			data.setHost(getObjectReference(objectId, ObjectType.HOST));
		}
	}

	private void setControllerResourcePool(NSXController data) throws Exception {
		if (controller.getResourcePoolInfo() != null) {
			String objectId = controller.getResourcePoolInfo().getObjectId();
			logger.debug(
					"NSX controller resource pool Id: {} for nsx manager {}",
					objectId, NSXManagerMgrId);
			data.setResourcePool(getObjectReference(objectId,
					ObjectType.RESOURCE_POOL));
		}
	}

	private void setDatastore(NSXController data) throws Exception {
		if (controller.getDatastoreInfo() != null) {
			String objectId = controller.getDatastoreInfo().getObjectId();
			logger.debug("NSX controller datastore Id: {} for nsx manager {}",
					objectId, NSXManagerMgrId);
			data.setDatastore(getObjectReference(objectId, ObjectType.DATASTORE));
		}
	}

	/**
	 * Turns a vCenter object id into a reference of the given type. The guid is formed from the id
	 * and the manager id of the vCenter tied to the NSX manager, and the config store supplies the
	 * numeric id for the model key. Returns null when no vCenter is linked, the guid is blank, or
	 * no id is stored.
	 */
	private Reference getObjectReference(String objectId, ObjectType ot)
			throws Exception {
		Reference reference = null;
		Optional<VCManager> vcManager = vmwareUtils.getVCForNSX(customerId,
				NSXManagerMgrId);
		if (vcManager == null || !vcManager.isPresent()) {
			return reference;
		}
		logger.debug("VC {} found for NSX controller VM Id {}", vcManager
				.get().getModelKey(), objectId);
		String objectGuid = VMwareModelUtils.getObjectGuid(objectId,
				vcManager.get().getManagerId());
		if(objectGuid.trim().isEmpty()){
			logger.warn("Empty object guid for {}",objectId);
			return reference;
		}
		Long id = (Long) session.getConfigStore().getObjectId(customerId, objectGuid)
				.get();
		if (id != null) {
			ModelKey modelKey = ModelKey.create(customerId, ot.getNumber(), id);
			reference = new Reference(modelKey);
		} else {
			logger.warn("Id is not present for object {}", objectId);
		}
		return reference;
	}

	private void setAppliance(NSXController data) throws Exception {
		// On a syslog API error the appliance is left untouched, and data keeps whatever appliance
		// reference it already had, including one loaded with the stored entity.
		if(controller.getSyslogServer() != null && controller.getSyslogServer().isApiError() != null && controller.getSyslogServer().isApiError())
			return;

		// The appliance guid combines the SERVER_APPLIANCE type name with the controller id, so
		// each controller id maps to a single appliance object.
		ServerAppliance appliance = (ServerAppliance) sessionUtils.getOrCreateObject(
				customerId, VMwareModelUtils.getObjectGuid(
						ObjectType.SERVER_APPLIANCE.name(),
						controller.getId()), ObjectType.SERVER_APPLIANCE, BaseCoreEntity.PropertyName._canonical.name());
		appliance.setName(controller.getName());
		logger.info("Appliance object {} created for session ", appliance);
		SysLogServerData sysLogServerData = toSyslogServerData(controller
				.getSyslogServer());
		// Syslog counts as configured only when a non-empty server value is present; a missing
		// syslog block also leaves the appliance's syslog data null.
		if (sysLogServerData != null && !Strings.isNullOrEmpty(sysLogServerData.getSyslogServer())) {
			appliance.setSyslogServerConfigured(true);
		} else {
			appliance.setSyslogServerConfigured(false);
		}
		appliance.setSyslogServer(sysLogServerData);
		// The appliance points to the controller as both manager and role, and its device is the
		// VM reference set earlier, which may be null.
		Reference controllerRef = sessionUtils.createRef(customerId,
				data.getObjectGuid(), ObjectType.NSX_CONTROLLER);
		appliance.setManager(controllerRef);
		appliance.setDevice(data.getVm());
		appliance.setRole(controllerRef);
		appliance.setRoleType(ObjectType.NSX_CONTROLLER);

		session.store(customerId,
				BaseCoreEntity.PropertyName._canonical.name(), appliance,
				DebugContext.create(this.getClass().getName()));
		logger.info("Appliance object {} after store ", appliance);
		// Set from the appliance just stored so that map can pass the same reference on to the VM.
		data.setAppliance(Reference.createCanonicalRef(appliance));

	}

	/**
	 * Copies the four syslog fields one to one; a null input gives null.
	 */
	private SysLogServerData toSyslogServerData(SyslogServer data) {
		if (data == null)
			return null;
		SysLogServerData ret = new SysLogServerData();
		ret.setSyslogServer(data.getSyslogServer());
		ret.setPort(data.getPort());
		ret.setProtocol(data.getProtocol());
		ret.setLevel(data.getLevel());
		return ret;
	}
}
