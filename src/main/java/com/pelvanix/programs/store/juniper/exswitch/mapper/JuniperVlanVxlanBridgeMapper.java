/*
 * Links a VLAN and a VXLAN through a Juniper hardware VTEP bridge built from a Base64-encoded
 * VlanVxlanBridge record. map() decodes the record and finds the switch device by a GUID built
 * from the manager FQDN. storeL2Bridge() then creates the bridge, adds its reference to the
 * existing VLAN network and to a fetched-or-created VXLAN network, and stores all three. It also
 * records a VLAN-to-VNI mapping on the device unless a matching one exists. Missing content, a
 * missing device or a missing VLAN network ends the work before anything is written.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.HardwareVTEPMapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.JuniperHardwareVTEPL2Bridge;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.genericdevice.VlanVxlanBridge;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.apache.commons.codec.binary.Base64;

public class JuniperVlanVxlanBridgeMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

	public JuniperVlanVxlanBridgeMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		try {
			com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject();
			String content = vendorObject.getEntityData();

			if (NullOrEmpty.isTrue(content)) {
				return;
			}

			VlanVxlanBridge bridge = VlanVxlanBridge.parseFrom(Base64.decodeBase64(content));
			// The manager FQDN is passed as both arguments of the GUID helper.
			CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils
					.get(customerId,
							CommonUtils.getObjectGuid(bridge.getManager().getFqdn(), bridge.getManager().getFqdn()),
							ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();

			storeL2Bridge(bridge, device);

		} catch (Exception e) {
			logger.error("Couldn't store bridge info", e);
		}
	}

	protected void storeL2Bridge(VlanVxlanBridge bridge, CiscoL3SwitchDevice device) {
		if (device == null) {
			logger.warn("Device not found. Will ignore bridge creation {}", bridge.toString());
			return;
		}

		// A non-numeric VLAN or VXLAN id throws NumberFormatException, which is logged here;
		// stores already made stay in place.
		try {
			// The VLAN network must already exist: it is only looked up, with the VLAN id given as
			// both arguments of Vlan.create.
			Layer2Network vlanLayer2Network = Layer2Utils.getVlanBasedL2(customerId, 
					Vlan.create(Integer.parseInt(bridge.getVlanId()), Integer.parseInt(bridge.getVlanId())), 
					session);
			if ( vlanLayer2Network == null ) {
				logger.warn("vlanId={} not found. Will ignore bridge creation {}", bridge.getVlanId(), bridge.toString());
				return;
			}

			JuniperHardwareVTEPL2Bridge vtepl2Bridge = new JuniperHardwareVTEPL2Bridge();
			vtepl2Bridge.setVlanId(bridge.getVlanId());
			vtepl2Bridge.setVni(Long.parseLong(bridge.getVxlanId()));
			vtepl2Bridge.setSwitchDeviceRef(new Reference(device.getModelKey()));
			// The bridge takes this entity's GUID, so a repeat run asks getOrCreateReference for
			// the same GUID.
			vtepl2Bridge.setObjectGuid(coreObj.getObjectGuid());
			vtepl2Bridge.setManager(device.getManager());
			// For VLAN "100" and VXLAN "5000" the name is "bridge-100-5000".
			vtepl2Bridge.setName("bridge-"+vtepl2Bridge.getVlanId()+"-"+vtepl2Bridge.getVni());
			Reference vtepL2BridgeRef = ConfigStoreUtils.getOrCreateReference(session.getConfigStore(), customerId,
					vtepl2Bridge.getObjectGuid(), ObjectType.JUNIPER_HARDWARE_VTEP_L2_BRIDGE, vtepl2Bridge.getName());

			// Attach vlan -> bridge
			vlanLayer2Network.addL2Bridge(vtepL2BridgeRef);
			// Stored before the VXLAN id is parsed as an int below; an id beyond int range, though
			// accepted as a long VNI above, fails there after this VLAN network is saved.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vlanLayer2Network, debugContext);

			// create vxlan -> bridge
			Layer2Network vxlanLayer2Network = Layer2Utils.getOrCreatePhysicalVxlanBasedL2(customerId, 
					Integer.parseInt(bridge.getVxlanId()), 
					bridge.getVxlanId(), 
					"default-layer2-fabric", 
					session,
					true);
			vxlanLayer2Network.addL2Bridge(vtepL2BridgeRef);
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vxlanLayer2Network, debugContext);

			//add layer2 network to bridge
			vtepl2Bridge.addBridgedVlanL2NetworkRef(new Reference(vlanLayer2Network.getModelKey()));
			// The bridge is stored only after it references both networks.
			vtepl2Bridge.addBridgedVlanL2NetworkRef(new Reference(vxlanLayer2Network.getModelKey()));
			
			//update final bridge
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vtepl2Bridge, debugContext);

			// The device write is skipped when the same VLAN and VNI are already mapped, so repeat
			// runs add no duplicate mapping.
			boolean isVtepMappingPresent = this.isVtepMappingPresent(device, vtepl2Bridge.getVni(), vtepl2Bridge.getVlanId());
			if(!isVtepMappingPresent){
				// Store switch->VTEP_MAPPING
				HardwareVTEPMapping hardwareVTEPMapping = new HardwareVTEPMapping();
				hardwareVTEPMapping.setVni(vtepl2Bridge.getVni());
				hardwareVTEPMapping.setVlanId(vtepl2Bridge.getVlanId());
				device.addHardwareVTEPMapping(hardwareVTEPMapping);
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
			}
			logger.info("Created vlanL2={}, vxlan={}, bridge={}",
					vlanLayer2Network.getModelKey(),
					vxlanLayer2Network.getModelKey(),
					vtepl2Bridge.getModelKey());
		} catch (Exception e) {
            logger.error("Couldn't store bridge info", e);
        }
	}

	/*
	 * Does the device have a vtep mapping with the same vlanid and vni
	 */
	private boolean isVtepMappingPresent(CiscoL3SwitchDevice device, long vni, String vlanId){
		// A null or empty mapping list means no match.
		if(NullOrEmpty.isTrue(device.getHardwareVTEPMapping())){
			return false;
		}
		
		for(HardwareVTEPMapping mapping :device.getHardwareVTEPMapping())
		{
			// VLAN ids compare as strings ignoring case; VNIs compare as numbers.
			if(mapping.getVlanId().equalsIgnoreCase(vlanId) && mapping.getVni() == vni){
				return true;
			}
		}
		return false;
	}
}
