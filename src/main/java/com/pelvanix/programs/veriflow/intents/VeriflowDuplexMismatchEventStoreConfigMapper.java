/*
 * Converts duplex mismatch intents into DuplexMismatchEvent objects, one per entry of
 * generic.sub_results. Each intent's primitive names a source and a target device and interface.
 * Its sub_results give each interface's duplex mode in meta_info.reason. processIndividualIntent
 * first builds an interface-to-mode map from those sub_results. It then creates references for
 * both switches and ports and looks up each port's mode in that map.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.DuplexMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VeriflowDuplexMismatchEventStoreConfigMapper extends BaseVeriflowIntentMapper {
	final String intentsJson;
	final int customerId;

	public VeriflowDuplexMismatchEventStoreConfigMapper(String intentsJson, int customerId) {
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
			logger.info("DuplexMismatch: Intent Json has no payload.");
			return retList;
		}

		try {
			jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();
			if (jsonObject.toString().equals("{}")) {
				logger.info("DuplexMismatch: Intent Json payload is empty.");
				return retList;
			}
			topJsonObject = jsonObject.get("generic").getAsJsonObject();
			
			JsonArray intentList = topJsonObject.get(SUB_RESULTS).getAsJsonArray();

			processIndividualIntent(intentList, retList);

		} catch (Exception e) {
			logger.error("DuplexMismatch: Failed to create intent list", e);
		}

		return retList;
	}
	
	private void processIndividualIntent(JsonArray intentList, List<IEvent> retList) {
		long now = System.currentTimeMillis();
		// Shares one timestamp across all events from this call; the per-intent try lets a bad
		// intent be logged and skipped.
		for(int idx =0; idx < intentList.size(); idx++) {

			try {
				JsonObject intentObject = intentList.get(idx).getAsJsonObject();
				JsonObject intentPrimitive = intentObject.getAsJsonObject(PRIMITIVE);

				JsonArray subResults = intentObject.getAsJsonArray(SUB_RESULTS);

				// Keyed by interface_id; if an interface appears twice, the later entry wins.
				Map<String, String> interfaceToModeMap = new HashMap<>();
				for (int i = 0; i < subResults.size(); i++) {
					JsonObject subResultObj = subResults.get(i).getAsJsonObject();
					JsonObject ifMetaInfo = subResultObj.getAsJsonObject(META_INFO);
					JsonObject ifPrimitive = subResultObj.getAsJsonObject(PRIMITIVE);
					// An absent or blank reason maps the interface to NOT_AVAILABLE instead of
					// leaving it out.
					if (ifMetaInfo.has(REASON) && !ifMetaInfo.get(REASON).getAsString().trim().isEmpty()) {
						interfaceToModeMap.put(ifPrimitive.get(INTERFACE_ID).getAsString(), ifMetaInfo.get(REASON).getAsString());
					} else {
						interfaceToModeMap.put(ifPrimitive.get(INTERFACE_ID).getAsString(), DuplexType.NOT_AVAILABLE.name());
					}
				}

				DuplexMismatchEvent duplexMismatchEvent = new DuplexMismatchEvent();

				// Each reference gets its key through a fresh ModelKey and setKey.
				Reference switch1Ref = new Reference();
				ModelKey switch1MK = new ModelKey();
				switch1MK.setKey(intentPrimitive.get(SOURCE_DEVICE_ID).getAsString());
				switch1Ref.setModelKey(switch1MK);
				duplexMismatchEvent.setSwitch1(switch1Ref);

				Reference switch2Ref = new Reference();
				ModelKey switch2MK = new ModelKey();
				switch2MK.setKey(intentPrimitive.get(TARGET_DEVICE_ID).getAsString());
				switch2Ref.setModelKey(switch2MK);
				duplexMismatchEvent.setSwitch2(switch2Ref);

				Reference port1Ref = new Reference();
				ModelKey port1MK = new ModelKey();
				port1MK.setKey(intentPrimitive.get(SOURCE_INTERFACE_ID).getAsString());
				port1Ref.setModelKey(port1MK);
				duplexMismatchEvent.setPort1(port1Ref);

				Reference port2Ref = new Reference();
				ModelKey port2MK = new ModelKey();
				port2MK.setKey(intentPrimitive.get(TARGET_INTERFACE_ID).getAsString());
				port2Ref.setModelKey(port2MK);
				duplexMismatchEvent.setPort2(port2Ref);

				// Add properties
				duplexMismatchEvent.addAnchorEntity(port1Ref);
				duplexMismatchEvent.addAnchorEntity(port2Ref);

				// The ports are the anchors and the switches the related entities; below, switch1
				// becomes the manager and switch2 an associated manager.
				duplexMismatchEvent.addRelatedEntity(switch1Ref);
				duplexMismatchEvent.addRelatedEntity(switch2Ref);

				duplexMismatchEvent.setManager(switch1Ref);
				duplexMismatchEvent.addAssociatedManager(switch2Ref);
				
				// Adding duplex type
				duplexMismatchEvent.setPort1DuplexType(DuplexType.valueOf(interfaceToModeMap.get(intentPrimitive.get(SOURCE_INTERFACE_ID).getAsString())));
				// Both mode lookups use DuplexType.valueOf, which throws when the reason text is
				// not an exact enum constant name or when the port has no map entry and the lookup
				// yields null; either way the intent is skipped by the catch.
				duplexMismatchEvent.setPort2DuplexType(DuplexType.valueOf(interfaceToModeMap.get(intentPrimitive.get(TARGET_INTERFACE_ID).getAsString())));

				List<String> mks = new ArrayList<>();
				// The GUID uses the string forms of the two switch keys and the two port keys,
				// sorted, so swapping source and target gives the same GUID.
				mks.add(switch1MK.toString());
				mks.add(switch2MK.toString());
				mks.add(port1MK.toString());
				mks.add(port2MK.toString());
				duplexMismatchEvent.setObjectGuid(generateGuid(mks, "DuplexMismatchEvent"));
				duplexMismatchEvent.setTimestampInMs(now);

				retList.add(duplexMismatchEvent);

			} catch (Exception e) {
				logger.error("DuplexMismatch: Failed to process intent", e);
			}
		}
	}
}
