/*
 * Turns a segmentation result payload into at most one SegmentationEvent. map checks the string
 * and parses it as a JSON object. processIndividualIntent then gathers every flow's functional
 * hash across all spec groups under Data into one guid input, and takes the source segments,
 * destination segments and traffic direction from Parameters. Any failure while building the event
 * drops it entirely, so the list holds zero or one event.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.SegmentationEvent;

import java.util.ArrayList;
import java.util.List;

public class VeriflowSegmentationEventStoreConfigMapper extends BaseVeriflowIntentMapper {

    final String intentsJson;
    final int customerId;

    public VeriflowSegmentationEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    @Override
    public List<IEvent> map() {

        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)) {
            logger.info("Segmentation: Intent Json has no payload.");
            return retList;
        }

        try {

            // A payload that is not a JSON object throws here and is logged by the catch below,
            // leaving the list empty.
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            if (jsonObject.toString().equals("{}")) {
                logger.info("Segmentation: Intent Json payload is empty.");
                return retList;
            }

            processIndividualIntent(jsonObject, retList);
        } catch (Exception e) {
            logger.error("Segmentation: Failed to create intent list.", e);
        }

        return retList;
    }

    private void processIndividualIntent(JsonObject entityData, List<IEvent> retList) {

        long now = System.currentTimeMillis();

        try {
            SegmentationEvent segmentationEvent = new SegmentationEvent();
            segmentationEvent.setTimestampInMs(now);

            // Data must be an object here, whereas the reachability payload uses an array; its
            // full text is kept as the raw event string.
            JsonObject data = entityData.get("Data").getAsJsonObject();
            segmentationEvent.setRawEventString(data.toString());

            List<String> guidList = new ArrayList<>();

            // Hashes are collected group by group in order: groups with flows [a, b] and [c] give
            // guidList [a, b, c]. A group without flows, or a flow without a functional_hash,
            // aborts the whole event.
            for (int sidx = 0; sidx < data.get("spec_groups").getAsJsonArray().size(); sidx++) {
                JsonObject specGroup =data.get("spec_groups").getAsJsonArray().get(sidx).getAsJsonObject();
                JsonArray flows = specGroup.get("flows").getAsJsonArray();

                for (int fidx = 0; fidx < flows.size(); fidx++) {
                    String functionalHash = flows.get(fidx).getAsJsonObject().get("functional_hash").getAsString();
                    guidList.add(functionalHash);
                }

            }

            logger.info("Segmentation: Guid {}",guidList.toString());
            segmentationEvent.setObjectGuid(generateGuidTrimmed(guidList,"SegmentationEvent"));

            JsonObject jsonParam = entityData.get("Parameters").getAsJsonObject();
            JsonArray segArray = new JsonArray();

            List<Reference> srcRef = new ArrayList<>();
            segArray = jsonParam.get("SourceSegment").getAsJsonArray();
            processSegments(segArray, srcRef);
            segmentationEvent.setSourceSegment(srcRef);

            List<Reference> dstRef = new ArrayList<>();
            segArray = jsonParam.get("DestinationSegment").getAsJsonArray();
            processSegments(segArray, dstRef);
            segmentationEvent.setDestSegment(dstRef);

            // getAsString() returns the plain string value, without the surrounding JSON double quotes.
            segmentationEvent.setDirection(jsonParam.get("TrafficDirection").getAsString());
            // The event is added only after every field is set, so a failure anywhere above leaves
            // retList unchanged.
            retList.add(segmentationEvent);
        } catch (Exception e) {
            logger.error("Segmentation: Failed to process intent list.", e);
        }
    }

    /**
     * Same conversion as in the reachability mapper but without logging: one Reference per
     * element, built from its string and a null second argument; object or array elements throw,
     * and the event is dropped.
     */
    void processSegments(JsonArray segArray, List<Reference> segs) {
        for (int idx = 0; idx < segArray.size(); idx++) {
            String segStr = segArray.get(idx).getAsString();
            segs.add(new Reference(segStr, null));
        }
    }

}
