/*
 * Turns a reachability result payload into ReachabilityEvent objects. The payload is a JSON
 * object: its Data array holds one result per event, and its Parameters object holds the source
 * segments, destination segments and traffic direction shared by all of them. map validates and
 * parses the string. processIndividualIntent builds each event's guid from the functional hashes
 * of its paths and attaches segment references built by processSegments.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.ReachabilityEvent;

import java.util.ArrayList;
import java.util.List;

public class VeriflowReachabilityEventStoreConfigMapper extends BaseVeriflowIntentMapper {

    final String intentsJson;
    final int customerId;

    public VeriflowReachabilityEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    @Override
    public List<IEvent> map() {

        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)) {
            logger.info("Reachability: Intent Json no payload.");
            return retList;
        }

        try {
            JsonObject entityData = jsonParser.parse(intentsJson).getAsJsonObject();
            if (entityData.toString().equals("{}")) {
                logger.info("Reachability: Intent Json payload is empty.");
                return retList;
            }
            processIndividualIntent(entityData, retList);

        } catch (Exception e) {
            logger.error("Reachability: Failed to create intent list", e);
        }

        return retList;
    }

    private void processIndividualIntent(JsonObject entityData, List<IEvent> retList) {

        long now = System.currentTimeMillis();

        // Read outside the per-result try: a missing Parameters or Data throws up to map, which
        // logs it and returns an empty list.
        JsonObject jsonParam = entityData.get("Parameters").getAsJsonObject();
        JsonArray subResults = entityData.get("Data").getAsJsonArray();

        for (int idx = 0; idx < subResults.size(); idx++) {
            // A result lacking paths or a functional_hash, or with malformed Parameters entries,
            // is logged and skipped; other results are still mapped.
            try {
                ReachabilityEvent rEvent = new ReachabilityEvent();

                JsonObject subResult = subResults.get(idx).getAsJsonObject();
                rEvent.setRawEventString(subResult.toString());
                rEvent.setTimestampInMs(now);

                JsonArray pathsArray = subResult.get("paths").getAsJsonArray();
                List<String> guidList = new ArrayList<>();

                // With paths hashing to "h1" and "h2", generateGuidTrimmed receives ["h1", "h2"]
                // and "ReachabilityEvent".
                for (int pidx = 0; pidx < pathsArray.size(); pidx++) {
                    String functionalHash = pathsArray.get(pidx).getAsJsonObject().get("functional_hash").getAsString();
                    guidList.add(functionalHash);
                }

                logger.info("Reachability: Guid {}",guidList.toString());
                rEvent.setObjectGuid(generateGuidTrimmed(guidList,"ReachabilityEvent"));

                JsonArray segArray = new JsonArray();
                // The segment arrays are re-read for every result, so each event gets its own
                // Reference lists holding the same values.
                List<Reference> srcSegRef = new ArrayList<>();
                segArray = jsonParam.get("SourceSegment").getAsJsonArray();
                processSegments(segArray, srcSegRef);
                rEvent.setSourceSegment(srcSegRef);

                List<Reference> dstSegRef = new ArrayList<>();
                segArray = jsonParam.get("DestinationSegment").getAsJsonArray();
                processSegments(segArray, dstSegRef);
                rEvent.setDestSegment(dstSegRef);

                // getAsString() returns the plain string value, without surrounding double
                // quotes.
                rEvent.setDirection(jsonParam.get("TrafficDirection").getAsString());

                retList.add(rEvent);

            } catch (Exception e) {
                logger.error("Reachability: Failed to process intent", e);
            }
        }
    }

    /**
     * Appends one Reference per array element, built from the element's string and a null second
     * argument; an object or array element throws, and the caller skips that event.
     */
    void processSegments(JsonArray segArray, List<Reference> segs) {
        for (int idx = 0; idx < segArray.size(); idx++) {
            String segStr = segArray.get(idx).getAsString();
            segs.add(new Reference(segStr, null));
            logger.info("Reachability: Adding Segment: {} {}", idx, segStr);
        }
    }
}
