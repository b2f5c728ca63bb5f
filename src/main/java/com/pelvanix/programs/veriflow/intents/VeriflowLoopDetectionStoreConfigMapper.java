/*
 * Turns a loop-detection intent payload, a JSON string, into loop events. map rejects an absent
 * payload and parses the string. When the result is a non-empty JSON array, map passes it to
 * processIndividualIntent, which builds one LoopDetectionEvent per element and appends it to the
 * shared result list. A parse failure is logged, and callers get the list built so far rather than
 * an exception.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.LoopDetectionEvent;

import java.util.ArrayList;
import java.util.List;

public class VeriflowLoopDetectionStoreConfigMapper extends BaseVeriflowIntentMapper {

    final String intentsJson;
    final int customerId;

    public VeriflowLoopDetectionStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    @Override
    public List<IEvent> map() {
        // Returned on every path, including the early exits and after a caught exception.
        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)) {
            logger.info("LoopDetection: Intent Json has no payload.");
            return retList;
        }

        try{

            // The text is parsed again on the next line; only the array branch reaches
            // processIndividualIntent.
            if (jsonParser.parse(intentsJson).isJsonArray()){
                JsonArray eventList = jsonParser.parse(intentsJson).getAsJsonArray();
                if (eventList.toString().equals("[]")) {
                    logger.info("LoopDetection: Intent Json payload is empty.");
                    return retList;
                }
                processIndividualIntent(eventList, retList);
            } else {
                JsonObject eventList = jsonParser.parse(intentsJson).getAsJsonObject();
                if (eventList.toString().equals("{}")) {
                    logger.info("LoopDetection: Intent Json payload is empty.");
                    return retList;
                }
            }
        } catch (Exception e) {
            logger.error("LoopDetection: Failed to create intent list", e);
        }

        return retList;
    }

    private void processIndividualIntent(JsonArray subResults, List<IEvent> retList) {

        // One timestamp is taken before the loop, so all events from a single call share it.
        long now = System.currentTimeMillis();

        for (int idx = 0; idx < subResults.size(); idx++) {
            // Per-element try: an element that is not an object, or that lacks a paths array or a
            // functional_hash, is logged and skipped while the rest are still mapped.
            try {
                LoopDetectionEvent loopDetectionEvent = new LoopDetectionEvent();

                JsonObject subResult = subResults.get(idx).getAsJsonObject();
                loopDetectionEvent.setRawEventString(subResult.toString());
                List<String> guidList = new ArrayList<>();

                JsonArray paths = subResult.get("paths").getAsJsonArray();
                // Hashes keep path order: for paths with hashes "a" then "b", generateGuidTrimmed
                // receives ["a", "b"] and the label "Loop".
                for (int pidx = 0; pidx < paths.size(); pidx++) {
                    String functionalHash = paths.get(pidx).getAsJsonObject().get("functional_hash").getAsString();
                    guidList.add(functionalHash);

                }
                logger.info("LoopDetection: Guid {}",guidList.toString());
                loopDetectionEvent.setObjectGuid(generateGuidTrimmed(guidList,"Loop"));
                loopDetectionEvent.setTimestampInMs(now);
                retList.add(loopDetectionEvent);
            } catch (Exception e) {
                logger.error("LoopDetection: Failed to process intent", e);
            }


        }
    }
}
