/*
 * Turns duplicate IP or MAC intents into DuplicateIPAddressEvent or DuplicateMacAddressEvent,
 * chosen by each intent's meta_info title. Each intent's sub_results list the device and interface
 * pairs that share the address. Every pair is added to the event and also as anchor and related
 * entities. The GUID combines the address with a hash of the sorted device and port keys.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.DuplicateIPAddressEvent;
import com.pelvanix.model.core.events.veriflow.DuplicateMacAddressEvent;
import com.pelvanix.model.core.events.veriflow.UnderlayDuplicatePropertyBaseEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VeriflowDuplicateMacOrIPAddressEventMapper extends BaseVeriflowIntentMapper {
	final String intentsJson;
	final int customerId;

	public VeriflowDuplicateMacOrIPAddressEventMapper(String intentsJson, int customerId) {
		this.intentsJson = intentsJson;
		this.customerId = customerId;
	}

	@Override
	public List<IEvent> map() {
		List<IEvent> retList = new ArrayList<>();
		JsonParser jsonParser = new JsonParser();
		JsonObject jsonObject;
		JsonObject topJsonObject;
		if (NullOrEmpty.isTrue(intentsJson)) {
			logger.info("DuplicateMacOrIP: Duplicate MAC / IP Intent Json has no payload.");
			return retList;
		}

		try {
			jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();
			if (jsonObject.toString().equals("{}")) {
				logger.info("DuplicateMacOrIP: Duplicate MAC / IP Intent Json payload is empty.");
				return retList;
			}
			topJsonObject = jsonObject.get("generic").getAsJsonObject();
			
			JsonArray intentList = topJsonObject.get(SUB_RESULTS).getAsJsonArray();

			processIndividualIntent(intentList, retList);

		} catch (Exception e) {
			logger.error("DuplicateMacOrIP: Failed to create intent list", e);
		}

		return retList;
	}
	
	private void processIndividualIntent(JsonArray intentList, List<IEvent> retList) {
		long now = System.currentTimeMillis();
		// Each intent has its own try, so a failure skips only that intent; all events share the
		// timestamp taken above.
		for(int idx = 0; idx < intentList.size(); idx++) {

			try {
				JsonObject intentObject = intentList.get(idx).getAsJsonObject();

				String metaInfoTitle = intentObject.getAsJsonObject(META_INFO).get(TITLE).getAsString();
				// An intent with an empty title is logged and skipped.
				if (NullOrEmpty.isTrue(metaInfoTitle)) {
					logger.error("DuplicateMacOrIP: Got empty meta info title for object {}", intentObject.toString());
					continue;
				}
				// A title matching neither phrase leaves event null. The first sub-result or the
				// GUID step then throws, and the intent is skipped.
				UnderlayDuplicatePropertyBaseEvent event = null;
				List<String> mks = new ArrayList<>();
				String otForGuid = null;
				if (metaInfoTitle.contains("Devices that share IP")) {
					event = new DuplicateIPAddressEvent(); 
					// The address is the text after " IP ", for example "Devices that share IP X"
					// gives "X".
					String ipAddress = metaInfoTitle.split(" IP ")[1].trim();
					((DuplicateIPAddressEvent) event).setIpAddress(ipAddress);
					mks.add(ipAddress);
					otForGuid = "DuplicateIPAddressEvent";
				} else if (metaInfoTitle.contains("Devices that share MAC")) {
					event = new DuplicateMacAddressEvent();
					// The split here is on "MAC" without surrounding spaces, and trim removes the
					// leading space from the second part.
					String macAddress = metaInfoTitle.split("MAC")[1].trim();
					((DuplicateMacAddressEvent) event). setMacAddress(macAddress);
					mks.add(macAddress);
					otForGuid = "DuplicateMacAddressEvent";
				}
				
				JsonArray subResults = intentObject.getAsJsonArray(SUB_RESULTS);
				String deviceMKString;
				String portMKString;
				// Each pair contributes both its device key and its port key.
				List<String> sortedMks = new ArrayList<>();
				for (int subResultIdx = 0; subResultIdx < subResults.size(); subResultIdx ++) {
					JsonObject subResultObj = subResults.get(subResultIdx).getAsJsonObject();
					subResultObj.getAsJsonObject(META_INFO);
					JsonObject ifPrimitive = subResultObj.getAsJsonObject(PRIMITIVE);
					deviceMKString = ifPrimitive.get("device_id").getAsString();
					portMKString = ifPrimitive.get(INTERFACE_ID).getAsString();
					
					Reference deviceReference = new Reference();
					ModelKey deviceMK = new ModelKey();
					Reference portReference = new Reference();
					ModelKey portMK = new ModelKey();
					deviceMK.setKey(deviceMKString);
					deviceReference.setModelKey(deviceMK);
					portMK.setKey(portMKString);
					portReference.setModelKey(portMK);
					
					event.addDeviceRefInterfaceRef(deviceReference, portReference);
					
					event.addAnchorEntity(portReference);
					event.addAnchorEntity(deviceReference);
					event.addRelatedEntity(portReference);
					event.addRelatedEntity(deviceReference);
					
					sortedMks.add(deviceMKString);
					sortedMks.add(portMKString);
				}
				
				// Sorting makes the list hash independent of sub-result order, because
				// List.hashCode depends on element order.
				Collections.sort(sortedMks);
				
				// The GUID includes a hash of the sorted device and port keys
				mks.add(String.valueOf(sortedMks.hashCode()));
				// generateGuid sorts mks again, so the address and the hash text appear in string
				// order, for example "[X][<hash>]-DuplicateIPAddressEvent" when X sorts first.
				event.setObjectGuid(generateGuid(mks, otForGuid));
				
				// Set after the GUID; an intent that throws earlier leaves no event in the list.
				event.setTimestampInMs(now);
				
				retList.add(event);

			} catch (Exception e) {
				logger.error("DuplicateMacOrIP: Failed to process intent", e);
			}
		}		
	}
}
