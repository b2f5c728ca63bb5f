/*
 * Fills in a switch device's identity from JSON output and marks the device as an Arista switch.
 * setDeviceInfo parses the JSON once and copies hostname, serialNumber, modelName and version when
 * they are present. It then sets the OS name, the vendor type and the subtype from
 * getDeviceSubType on every call that gets past the parse.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractHostnameMapper;
import com.pelvanix.storage.session.ISession;

import java.util.Map;

public class HostnameMapper extends AbstractHostnameMapper {

	
	private static final String HOSTNAME = "hostname";
	
	/**
	 * OS full name set on Arista switch devices.
	 */
	private static final String ARISTA_OS_FULL_NAME = "Arista EOS";
	
	public HostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}
	
	@Override
	protected void setDeviceInfo(CiscoL3SwitchDevice device, String content) {
		try {
			Map<String, Object> info = CommonUtils.jsonObjectToHashMap(content);
	        // An absent key leaves the matching device field unchanged; the hostname also becomes
	        // the device name and its asset identifier.
	        if(null != info.get(HOSTNAME)){
	            String hostname = String.valueOf(info.get(HOSTNAME));
	            device.setName(hostname);
	            device.setHostname(hostname);
	            device.setAssetIdentifier(device.getName());
	        }
	        if(null != info.get("serialNumber")){
	        	device.setSerial(String.valueOf(info.get("serialNumber")));
	        }
	        if(null != info.get("modelName")){
	        	device.setModel(String.valueOf(info.get("modelName")));
	        }
	        if(null != info.get("version")){
	        	device.setVersion(String.valueOf(info.get("version")));
	        }
	        device.setOsFullName(ARISTA_OS_FULL_NAME);
	        device.setVendorType(VendorType.arista);
	        device.setObjectSubTypesEnum(new ObjectType[]{ getDeviceSubType() });
		} catch(Exception e) {
			String msg = String.format("Error processing hostname and device info for Arista Switch %s", content);
			logger.error(msg);
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException(msg, e);
		}
	}

	@Override
	protected String getHostname(String content) {
		// This always throws; setDeviceInfo above reads the hostname from the JSON itself and does
		// not call it.
		throw new UnsupportedOperationException("This method should not be called as we have overriden setDeviceInfo method " 
				+ " which called this method in the base class ");
    }
	
	@Override
	protected ObjectType getDeviceSubType() {
		return ObjectType.ARISTA_SWITCH;
	}
}
