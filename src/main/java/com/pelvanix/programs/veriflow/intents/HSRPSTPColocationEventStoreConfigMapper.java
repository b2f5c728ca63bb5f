/*
 * Parses a JSON intent payload into HSRP/STP colocation events, one per device entry under
 * generic.sub_results. map guards against empty input, parses the payload and hands the device
 * array to processAffectedSwitches. That method walks device, then VLAN sub-result, then interface
 * sub-result, filling one event per device. Parse or structure errors are logged, so callers get
 * an empty or partial list instead of an exception.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.HSRPSTPColocationEvent;

import java.util.ArrayList;
import java.util.List;

public class HSRPSTPColocationEventStoreConfigMapper extends BaseVeriflowIntentMapper {
	final String intentsJson;
	final int customerId;
	
	public HSRPSTPColocationEventStoreConfigMapper(String intentsJson, int customerId) {
		this.intentsJson = intentsJson;
		this.customerId = customerId;
	}

	@Override
	public List<IEvent> map() {
		List<IEvent> retList = new ArrayList<>();
		JsonParser jsonParser = new JsonParser();
		JsonObject jsonObject;
		JsonObject topJsonObject;
		// A null or empty string returns the empty list without parsing.
		if (NullOrEmpty.isTrue(intentsJson)) {
			logger.info("HSRPSTP: Intent Json has no payload.");
			return retList;
		}
		try {
			
			jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();
			// A payload that is just an empty object counts as no data.
			if (jsonObject.toString().equals("{}")) {
				logger.info("HSRPSTP: Intent Json payload is empty.");
				return retList;
			}
			// A missing "generic" object or sub_results array throws here; it is logged and the
			// empty list is returned.
			topJsonObject = jsonObject.get("generic").getAsJsonObject();
			
			JsonArray deviceList = topJsonObject.get(SUB_RESULTS).getAsJsonArray();
			processAffectedSwitches(deviceList, retList);
		}  catch (Exception e) {
			logger.error("HSRPSTP: Failed to create intent list", e);
		}

		return retList;
	}
	
	private void processAffectedSwitches(JsonArray deviceList, List<IEvent> retList) {
		// One timestamp is shared by every event built in this call.
		long now = System.currentTimeMillis();
		for(int idx =0; idx < deviceList.size(); idx++) {
			// The per-device try means a malformed device entry is logged and skipped without
			// stopping the remaining devices.
			try {
				List<String> mks = new ArrayList<>();
				HSRPSTPColocationEvent stpEvent = new HSRPSTPColocationEvent();
				stpEvent.setTimestampInMs(now);
				JsonObject devicesObjectList = deviceList.get(idx).getAsJsonObject();
				String deviceMK = devicesObjectList.get(PRIMITIVE).getAsJsonObject().get("id").getAsString();
				Reference deviceRef = new Reference(deviceMK, null);
				stpEvent.setDeviceReference(deviceRef);
				stpEvent.addAnchorEntity(deviceRef);
				stpEvent.addRelatedEntity(deviceRef);
				mks.add(deviceMK);
				JsonArray vlanSpecificSubResults = devicesObjectList.getAsJsonArray(SUB_RESULTS);
				for(int srIdx = 0; srIdx < vlanSpecificSubResults.size(); srIdx++) {
					JsonObject subResultObj = vlanSpecificSubResults.get(srIdx).getAsJsonObject();
					String title = subResultObj.get(META_INFO).getAsJsonObject().get(TITLE).getAsString();
					// The VLAN number is the text after "VLAN" in the title, for example "... VLAN
					// 20" gives 20 and a VLAN range of 20 to 20. A title without "VLAN" throws,
					// and that device is dropped.
					String vlanId = title.split("VLAN")[1].trim();
					Vlan vlan = Vlan.create(Integer.parseInt(vlanId), Integer.parseInt(vlanId));
					// Each VLAN sub-result overwrites the VLAN, and each interface overwrites the
					// interface reference, so the event keeps the last of each.
					stpEvent.setVlan(vlan);
					JsonArray interfaceIdSubResults = subResultObj.getAsJsonArray(SUB_RESULTS);
					for(int ifsrIdx = 0; ifsrIdx < interfaceIdSubResults.size(); ifsrIdx++) {
						JsonObject ifIdSubResultObj = interfaceIdSubResults.get(ifsrIdx).getAsJsonObject();
						String interfaceMK = ifIdSubResultObj.get(PRIMITIVE).getAsJsonObject().get("id").getAsString();
						Reference ifRef = new Reference(interfaceMK, null);
						// Every interface key still feeds the GUID, even though only the last one
						// is kept as the reference.
						mks.add(interfaceMK);
						stpEvent.setInterfaceReference(ifRef);
					}
				}
				// For example, device sw1 with interfaces if2 and if1 gives
				// "[if1][if2][sw1]-HsrpStpColocationEvent".
				stpEvent.setObjectGuid(generateGuid(mks, "HsrpStpColocationEvent"));
				retList.add(stpEvent);
			} catch (Exception e) {
				logger.error("HSRPSTP: Failed to process intent", e);
			}
		}
	}
}
