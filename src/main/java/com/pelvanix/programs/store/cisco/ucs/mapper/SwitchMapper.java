/*
 * Maps one UCS vendor entity onto a fabric interconnect device and its logical device switch, and
 * stores both in the session. The device key is built from the vendor object's manager id and the
 * DN that getUCSAncestorDn returns for the entity id at level 1. The device and the switch are
 * each fetched by canonical guid, or created with a model key when the session holds none. The
 * switch is stored and linked to the device. The device is stored last, after switch-card state
 * and vendor are copied onto it.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSDeviceSwitch;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.EquipmentSwitchCard;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class SwitchMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public SwitchMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		UCSEntity vendorObject = (UCSEntity)coreObj.getVendorObject(); 
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
				 coreObj.getEntityType(), ((UCSEntityData)coreObj.getDataObject()).getVendorId(), vendorObject.getEntityType());
  	// The same deviceDn feeds both guids below, so every vendor entity under one device resolves
  	// to the same device and switch objects.
  	String deviceDn = CiscoUtils.getUCSAncestorDn(vendorObject.getEntityId(),1); 
		String objectGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(),deviceDn);
		 
		CiscoFabricInterconnectDevice fiDevice;
		try {
			// Any failure in this block, including the future's get, is logged and rethrown
			// unchecked, so map() stops before the device is stored.
			fiDevice = (CiscoFabricInterconnectDevice) sessionUtils.get(customerId, objectGuid , ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
			if(fiDevice == null) {
				fiDevice = new CiscoFabricInterconnectDevice();
				fiDevice.setObjectGuid(objectGuid);
			    setModelKey(fiDevice);
			}
			// Reapplied on every run, for fetched devices as well as new ones, so manager data
			// follows the current vendor object.
			updateManagerRef(fiDevice, coreObj, customerId);
			fiDevice.setName(objectGuid);
			fiDevice.setVendorId(deviceDn);
			String logicalDeviceSwitchGuid = CiscoUtils.getLogicalDeviceSwitchGuid(vendorObject.getManagerId(),deviceDn); 
			CiscoUCSDeviceSwitch  deviceSwitch = (CiscoUCSDeviceSwitch) sessionUtils.get(customerId, logicalDeviceSwitchGuid, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE_SWITCH, BaseCoreEntity.PropertyName._canonical.name()).get();
			if(deviceSwitch == null) {
				deviceSwitch = new CiscoUCSDeviceSwitch();
				deviceSwitch.setObjectGuid(logicalDeviceSwitchGuid);
				setModelKey(deviceSwitch);
			}
			// The switch is stored here, before the device, and only then is its canonical
			// reference put on the device.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), deviceSwitch, debugContext);
			fiDevice.setDeviceSwitch(Reference.createCanonicalRef(deviceSwitch));
		} catch (Exception e) {
			logger.error("mapping chassis threw exception " + objectGuid, e);
			throw new RuntimeException (e);
		}
		
		// Only a switch-card entity changes state and vendor. For other entity types a fetched
		// device keeps its earlier values and a new device is stored without them.
		if("topSystem/networkElement/equipmentSwitchCard".equals(vendorObject.getEntityType())) {
			EquipmentSwitchCard switchCard  = CommonUtils.parseObject(vendorObject.getEntityData(), EquipmentSwitchCard.class);
			fiDevice.setState(switchCard.getState());
		 	fiDevice.setVendor(VendorType.getNormalizedVendorName(switchCard.getVendor()));
		}
		try {
			// Failures here are rethrown unchecked, like those of the fetch block above.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), fiDevice, debugContext);
		} catch (Exception e) {
			logger.error("Storing switch threw exception " + objectGuid, e);
			throw new RuntimeException (e);
		}
	}
}
