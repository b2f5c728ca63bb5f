/*
 * Builds STP path cost method inconsistency events from a JSON payload, one per entry of
 * generic.sub_results. Each entry holds titled groups, and the devices in each group are split
 * into short or long path-cost lists. map applies the same empty and empty-object guards as the
 * other mappers, then processAffectedSwitches walks entries, groups and devices. All devices found
 * in an entry feed that event's anchors, related entities and GUID.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.STPPathCostMethodInconsistencyEvent;

import java.util.ArrayList;
import java.util.List;

public class STPPathCostMethodInconsistencyEventStoreConfigMapper extends BaseVeriflowIntentMapper {
	final String intentsJson;
	final int customerId;
	
	public STPPathCostMethodInconsistencyEventStoreConfigMapper(String intentsJson, int customerId) {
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
			logger.info("STPPathCost: Intent Json has no payload.");
			return retList;
		}
		try {
			
			jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();
			if (jsonObject.toString().equals("{}")) {
				logger.info("STPPathCost: Intent Json payload is empty.");
				return retList;
			}
			topJsonObject = jsonObject.get("generic").getAsJsonObject();
			
			JsonArray subResults = topJsonObject.get(SUB_RESULTS).getAsJsonArray();
			processAffectedSwitches(subResults, retList);
		}  catch (Exception e) {
			logger.error("STPPathCost: Failed to create intent list", e);
		}

		return retList;
	}
	
	private void processAffectedSwitches(JsonArray subResults, List<IEvent> retList) {
		long now = System.currentTimeMillis();
		for(int sidx =0; sidx < subResults.size(); sidx++) {
	        // Failures at this level, such as a missing sub_results array, are outside the inner
	        // try. They end the whole walk, and map logs them while keeping the events already
	        // added.
	        JsonObject topDeviceObject = subResults.get(sidx).getAsJsonObject();
	        JsonArray deviceList = topDeviceObject.get(SUB_RESULTS).getAsJsonArray();
	        STPPathCostMethodInconsistencyEvent stpEvent = new STPPathCostMethodInconsistencyEvent();
	        stpEvent.setTimestampInMs(now);
			// These lists are created fresh for each outer entry and grow across its groups.
			List<String> guidList = new ArrayList<>();
			List<Reference> shortList = new ArrayList<>();
			List<Reference> longList = new ArrayList<>();
			for(int idx =0; idx < deviceList.size(); idx++) {
				try {
					JsonObject devicesObjectList = deviceList.get(idx).getAsJsonObject();
					String title = devicesObjectList.get(META_INFO).getAsJsonObject().get(TITLE).getAsString();
					// A title containing "short path cost" in any letter case sends its devices to
					// the short list; any other title sends them to the long list.
					boolean isShort = title.toLowerCase().contains("short path cost");
					JsonArray actualDevices = devicesObjectList.getAsJsonArray(SUB_RESULTS);
					for(int srIdx = 0; srIdx < actualDevices.size(); srIdx++) {
						JsonObject subResultObj = actualDevices.get(srIdx).getAsJsonObject();
						String deviceMK = subResultObj.get(PRIMITIVE).getAsJsonObject().get("id").getAsString();
						Reference deviceRef = new Reference(deviceMK, null);
						if (isShort) shortList.add(deviceRef);
						else longList.add(deviceRef);
						stpEvent.addAnchorEntity(deviceRef);
						stpEvent.addRelatedEntity(deviceRef);
						guidList.add(deviceMK);
					} 

					// The setters run after every group with the growing lists and the GUID is
					// recomputed, so after the last group the event holds all devices of the
					// entry.
					stpEvent.setDevicesWithLongPathCost(longList);
					stpEvent.setDevicesWithShortPathCost(shortList);
					stpEvent.setObjectGuid(generateGuid(guidList, "StpMetricInconsistencyEvent"));
					// The same event object reaches this line once per group; the identity check
					// adds it only once. An entry whose groups are empty or all fail adds no
					// event.
					if (retList.isEmpty() || retList.get(retList.size() - 1) != stpEvent) retList.add(stpEvent);
				} catch (Exception e) {
					logger.error("STPPathCost: Failed to process intent", e);
				}
			}
		}
	}
}
