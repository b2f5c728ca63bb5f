/*
 * Maps one UCS port entity onto a switch port, links it to a peer port and to its owning FEX or
 * fabric interconnect device, then stores it. map() fetches the port by the core object's guid or
 * creates one. It sets identity fields from the vendor id, then picks a branch by the vendor
 * entity type. Each branch parses the entity data, sets status and mode, then calls addPortToFex
 * or addPortToUCSSwitch. Both of these first run setPeerSwitchPort, then look up the owner device
 * and store it and the port. The port is stored only inside those two helpers.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.EtherPIo;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIo;
import com.pelvanix.model.cisco.ucs.EtherSwitchIntFIo;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class SwitchPortMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public SwitchPortMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		String vendorId = ((UCSEntityData)coreObj.getDataObject()).getVendorId();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
				 coreObj.getEntityType(), vendorId, ((UCSEntity)coreObj.getVendorObject()).getEntityType());
		SwitchPort switchPort;
		try {
			// A fetch failure is fatal here and is rethrown unchecked; a missing port is not, and
			// leads to creating one below.
			switchPort = (SwitchPort) sessionUtils.get(customerId, coreObj.getObjectGuid(),
					ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
		} catch (Exception e1) {
			logger.error("error fetching switch port",e1);
			throw new RuntimeException(e1);
		}
		if(switchPort == null) {
			switchPort = new SwitchPort();
			switchPort.setObjectGuid(coreObj.getObjectGuid());
		    setModelKey(switchPort);
		}
		// The subtype array is replaced on every run, so a fetched port always ends up with this
		// single subtype.
		switchPort.setObjectSubTypesEnum(new ObjectType[] {ObjectType.STANDARD_SWITCH_PORT});
		updateManagerRef(switchPort, coreObj, customerId);

		// Name, vendor id and port key all take the same vendor id string.
		switchPort.setName(vendorId);
		switchPort.setVendorId(vendorId);
		switchPort.setPortKey(vendorId);
		
		// EtherServerIntFIo can be on UCS chassis
		if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			EtherServerIntFIo etherServerIntFIo  = CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), EtherServerIntFIo.class);
			switchPort.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
			switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			// this is on UCS chassis	
			String fexDn = CiscoUtils.getUCSAncestorDn(etherServerIntFIo.getDn(),2); 	
			setStatus(switchPort, etherServerIntFIo.getAdminState(),etherServerIntFIo.getOperState());
			setMode(switchPort,etherServerIntFIo.getMode());
			// setMode runs before this call, so a peer mode copied in setPeerSwitchPort overrides
			// the mode parsed from this entity.
			addPortToFex(switchPort,etherServerIntFIo.getDn(),fexDn,etherServerIntFIo.getMac(),etherServerIntFIo.getPeerDn());	
		} else if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			// UCS chassis etherSwitchIntFIo 
			EtherSwitchIntFIo etherSwitchIntFIo  = CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), EtherSwitchIntFIo.class);
			switchPort.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
			switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			String fexDn = CiscoUtils.getUCSAncestorDn(etherSwitchIntFIo.getDn(),2);
			setStatus(switchPort, etherSwitchIntFIo.getAdminState(),etherSwitchIntFIo.getOperState());
			setMode(switchPort,etherSwitchIntFIo.getMode());
			// This port type passes no MAC, so null goes to addPortToFex.
			addPortToFex(switchPort,etherSwitchIntFIo.getDn(),fexDn,null,etherSwitchIntFIo.getPeerDn());	
		}
		
		// This chain is separate from the chassis chain above, but every type string is different,
		// so at most one branch runs. A type that matches none is never stored, because only the
		// helpers store the port.
		if("topSystem/equipmentFex/equipmentIOCard/portGroup/etherServerIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			EtherServerIntFIo etherServerIntFIo  = CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), EtherServerIntFIo.class);
			switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			String fexDn = CiscoUtils.getUCSAncestorDn(etherServerIntFIo.getDn(),2); 	
			setStatus(switchPort, etherServerIntFIo.getAdminState(),etherServerIntFIo.getOperState());
			setMode(switchPort,etherServerIntFIo.getMode());
			addPortToFex(switchPort,etherServerIntFIo.getDn(),fexDn,etherServerIntFIo.getMac(),etherServerIntFIo.getPeerDn());	
		} else if("topSystem/equipmentFex/equipmentIOCard/portGroup/etherSwitchIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			// Cisco Fex etherSwitchIntFIo 
			EtherSwitchIntFIo etherSwitchIntFIo  = (EtherSwitchIntFIo) CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), EtherSwitchIntFIo.class);
			switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			String fexDn = CiscoUtils.getUCSAncestorDn(etherSwitchIntFIo.getDn(),2);
			setStatus(switchPort, etherSwitchIntFIo.getAdminState(),etherSwitchIntFIo.getOperState());
			setMode(switchPort,etherSwitchIntFIo.getMode());
			addPortToFex(switchPort,etherSwitchIntFIo.getDn(),fexDn,null,etherSwitchIntFIo.getPeerDn());	
		} else if("topSystem/networkElement/equipmentSwitchCard/portGroup/etherPIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			// etherPIo on UCS Device
			EtherPIo etherPIo  = CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), EtherPIo.class);
			// Unlike the chassis branches, the FEX and etherPIo branches leave connection type
			// untouched, so a fetched port keeps its old value.
			switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			setStatus(switchPort, etherPIo.getAdminState(),etherPIo.getOperState());
			setMode(switchPort,etherPIo.getMode());
			// The owning switch DN comes from getUCSAncestorDn at level 3, where the FEX branches
			// use level 2.
			addPortToUCSSwitch(switchPort,CiscoUtils.getUCSAncestorDn(etherPIo.getDn(),3),etherPIo.getPeerDn());	
		}
	}

	/**
	 * Looks up the fabric interconnect by the guid built from the manager id and switchId. When it
	 * exists, each side gets a canonical reference to the other and the device is stored. The port
	 * is stored either way, so a missing device still leaves a stored port with no device
	 * reference. Errors are rethrown unchecked.
	 */
	private void addPortToUCSSwitch(SwitchPort switchPort, String switchId, String peerDn) {
		setPeerSwitchPort(switchPort,peerDn); 
		CiscoFabricInterconnectDevice ciscoFabricInterconnectDevice;
		try {
			ciscoFabricInterconnectDevice = (CiscoFabricInterconnectDevice) sessionUtils.get(customerId,
					CiscoUtils.getObjectGuid(((UCSEntity)coreObj.getVendorObject()).getManagerId(), switchId),ObjectType.CISCO_FABRICINTERCONNECT_DEVICE,
					BaseCoreEntity.PropertyName._canonical.name()).get();
			if (ciscoFabricInterconnectDevice != null) {
				ciscoFabricInterconnectDevice.addSwitchPorts(Reference.createCanonicalRef(switchPort));
			    switchPort.setDevice(Reference.createCanonicalRef(ciscoFabricInterconnectDevice));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ciscoFabricInterconnectDevice, debugContext);
			}
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPort, debugContext);
			
		} catch (Exception e) {
			logger.warn("fetching chassis threw exception", e);
			throw new RuntimeException (e);
		}

	}

	/**
	 * Null or blank peerDn returns right after a warning, leaving the port's base reference as it
	 * was. Otherwise the peer is fetched by the guid from manager id and peerDn, and its canonical
	 * reference is set as the port's base.
	 */
	private void setPeerSwitchPort(SwitchPort sp, String peerDn) {
		try {
			if(peerDn == null || peerDn.trim().equalsIgnoreCase("")) {
				logger.warn("No Peer for SP {}",sp.getObjectGuid());
				return;
			}
			String guid = CiscoUtils.getObjectGuid(((UCSEntity)coreObj.getVendorObject()).getManagerId(), peerDn);
			SwitchPort switchPort = (SwitchPort) sessionUtils.get(customerId, guid,
					ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
			if(switchPort != null) {
	 			sp.setSwitchPortBase(Reference.createCanonicalRef(switchPort));
	 			if(sp.getDevice() != null) {
	 				// The device reference is set only after this method returns, so a newly
	 				// created port has none here. The FEX check can pass only for a fetched port
	 				// that already holds a device reference from earlier storage.
	 				if(ObjectType.CISCO_FEX.getNumber() == sp.getDevice().getModelKey().getObjectType()) {
					// on a FEX port, take MTU and mode from the peer port when the peer has an MTU set
						if(switchPort.getMtu() > 0) {
							sp.setMtu(switchPort.getMtu());
					 		sp.setMode(switchPort.getMode());
						}
			 		} 
	 			}
			} else {
				logger.warn("Peer switch port not found for SP {}",sp.getObjectGuid());
			}
		} catch(Exception e) {
			// Peer errors are logged and swallowed, so mapping and storing the port go on without
			// a peer link.
			logger.warn("Exception while setting peer switch port ", e);
		}
	}

	/**
	 * Same flow as addPortToUCSSwitch but against a CiscoFex found by fexDn. The dn and mac
	 * arguments are not read in this method.
	 */
	private void addPortToFex(SwitchPort switchPort, String dn, String fexDn, String mac, String peerDn) {
		setPeerSwitchPort(switchPort,peerDn); 
		CiscoFex ciscoFex;
		try {
			ciscoFex = (CiscoFex) sessionUtils.get(customerId,
					CiscoUtils.getObjectGuid(((UCSEntity)coreObj.getVendorObject()).getManagerId(), fexDn),ObjectType.CISCO_FEX,
					BaseCoreEntity.PropertyName._canonical.name()).get();
			if (ciscoFex != null) {
				ciscoFex.addSwitchport(Reference.createCanonicalRef(switchPort));
			    switchPort.setDevice(Reference.createCanonicalRef(ciscoFex));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ciscoFex, debugContext);
			}
			// The port is stored even when no FEX is found.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPort, debugContext);
		} catch (Exception e) {
			logger.warn("fetching chassis threw exception", e);
			throw new RuntimeException (e);
		}
	}	
}
