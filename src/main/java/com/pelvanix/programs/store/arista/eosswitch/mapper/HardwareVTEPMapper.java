/*
 * Reads a VNI-to-VLAN table from the vendor object's text and stores it on the switch device
 * record. map looks up the device by a guid derived from the manager id, parses the content with
 * processContent, replaces the device's mapping set with the result and stores the device. If the
 * device is not found, nothing is parsed or stored. Any exception during the lookup, parsing or
 * storing is logged and not rethrown.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.HardwareVTEPMapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class HardwareVTEPMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity>{

	public HardwareVTEPMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(),coreObj.getEntityType(),((CiscoL3SwitchEntityData)coreObj.getDataObject()).getVendorId()
				,coreObj.getVendorObject().getEntityType());
		try {
			String content = coreObj.getVendorObject().getEntityData();

			String l3SwitchDeviceObjectGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());

			logger.debug("Fetching L3 Switch Device guid {} core object guid {}",
					l3SwitchDeviceObjectGuid, coreObj.getObjectGuid());

			// This waits on the lookup future; the device must already exist, because this mapper
			// only updates it and never creates it.
			CiscoL3SwitchDevice device = sessionUtils.<CiscoL3SwitchDevice>get(customerId, l3SwitchDeviceObjectGuid,
					ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
			
			if(device==null) {
				logger.info("Cisco L3 Switch not already present {} - cannot do vxlan vlan mapping ",coreObj.getObjectGuid());
				return;
			}

			Set<HardwareVTEPMapping> hardwareVTEPMapping = processContent(content);
			// The parsed set replaces the old one even when it is empty, so content with no
			// matching rows clears the earlier mappings once the device is stored.
			device.setHardwareVTEPMapping(hardwareVTEPMapping);

			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, 
					DebugContext.create(HardwareVTEPMapper.class.getSimpleName()));

		} catch (Exception ex) {
			logger.error("Error in vxlan vlan mapping {}", ex);
		}
	}

	protected Set<HardwareVTEPMapping> processContent(String content) {
		 Set<HardwareVTEPMapping> hardwareVTEPMappings = new HashSet<HardwareVTEPMapping>();
		// Only lines that start with digits, followed by one character, spaces and more digits,
		// are handled; header and separator lines fall through untouched.
		TextProcessor tp = new TextProcessorBuilder().rule(
                new TextProcessorBuilder.Rule().pattern("^([0-9]+).( )+([0-9]+).*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                        if (FIELDS.length < 2) {
                            return;
                        }

                        // The first token is the VNI and the second is the VLAN; rows with a VNI
                        // of 0 are dropped.
                        long vni = Long.parseLong(FIELDS[0]);
                        
                        if(vni > 0) {
                        	HardwareVTEPMapping hardwareVTEPMapping = new HardwareVTEPMapping();
                        	hardwareVTEPMapping.setVni(vni);
                        	
                        	if(null != FIELDS[1] && FIELDS[1].length() > 0) {
                        		String vlanId;
                        		// a trailing '*' on the VLAN id is dropped
                        		if('*' == FIELDS[1].charAt(FIELDS[1].length()-1)) {
                        			// For a row "10010 10*" this gives VNI 10010 and VLAN "10".
                        			vlanId = FIELDS[1].substring(0,FIELDS[1].length()-1);
                        		} else {
                        			vlanId = FIELDS[1];
                        		}
                        		
                        		hardwareVTEPMapping.setVlanId(vlanId);
                        		// A row whose VLAN token is empty is not added, even though its
                        		// VNI was parsed.
                        		hardwareVTEPMappings.add(hardwareVTEPMapping);
                        	}
                        }
                 		
                    }
                    
                })).build();

        tp.process(new StringReader(content));
        return hardwareVTEPMappings;
    }

}
