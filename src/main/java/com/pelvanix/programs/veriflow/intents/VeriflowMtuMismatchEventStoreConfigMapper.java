/*
 * Turns an MTU-mismatch intent payload into LinkMtuMismatchEvent objects, one per link intent. map
 * parses the string as a JSON object, descends to generic.sub_results and passes that array to
 * processIndividualIntent. For each intent, that method first maps each interface id to the MTU
 * text in the interface's meta_info reason. It then reads the link's two devices and two
 * interfaces from the intent primitive, resolves each interface's MTU through that map, and
 * derives the event guid from the four keys. Errors in the top-level structure give an empty list;
 * an error in one intent drops only that intent.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.LinkMtuMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class VeriflowMtuMismatchEventStoreConfigMapper extends BaseVeriflowIntentMapper {

    private final String intentsJson;
    private final int customerId;

    public VeriflowMtuMismatchEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    @Override
    public List<IEvent> map() {

        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)) {
            logger.info("MtuMismatch: Intent has no payload.");
            return retList;
        }

        try {
            // getAsJsonObject throws when the payload is a JSON array or primitive; the catch
            // below turns that into a logged error and an empty list.
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            if(NullOrEmpty.isTrue(intentsJson) || jsonObject.toString().equals("{}")) {
                logger.info("MtuMismatch: Intent Json payload is empty.");
                return retList;
            }

            // A missing generic or sub_results makes get return null and the call throw, with the
            // same logged, empty outcome.
            JsonObject topJsonObject = jsonObject.get("generic").getAsJsonObject();

            JsonArray intentList = topJsonObject.get("sub_results").getAsJsonArray();


            processIndividualIntent(intentList, retList);

        } catch (Exception e) {
            logger.error("MtuMismatch: Failed to create intent list", e);
        }

        return retList;
    }

    private void processIndividualIntent(JsonArray intentList, List<IEvent> retList) {

        // Shared timestamp for all events produced in one call.
        long now = System.currentTimeMillis();

        for (int idx = 0; idx < intentList.size(); idx++) {
            // Per-intent try: an intent missing primitive, sub_results or any id field throws, is
            // logged and is skipped; events already added stay in the list.
            try {
                JsonObject intentObject = intentList.get(idx).getAsJsonObject();

                JsonObject intentPrimitive = intentObject.getAsJsonObject("primitive");

                JsonArray subResults = intentObject.getAsJsonArray("sub_results");

                Map<String, String> interfaceToMtuMap = new HashMap<>();

                // Each sub-result describes one interface; a repeated interface_id overwrites the
                // earlier entry.
                for (int srIdx = 0; srIdx < subResults.size(); srIdx++) {
                    JsonObject subResultObj = subResults.get(srIdx).getAsJsonObject();

                    JsonObject ifMetaInfo = subResultObj.getAsJsonObject("meta_info");
                    JsonObject ifPrimitive = subResultObj.getAsJsonObject("primitive");

                    // A missing or blank reason is stored as "-1", which later parses to an MTU of
                    // -1; a reason that is present but not numeric parses to 0.
                    if (ifMetaInfo.has("reason") && !ifMetaInfo.get("reason").getAsString().trim().isEmpty()) {
                        interfaceToMtuMap.put(ifPrimitive.get("interface_id").getAsString(),
                                ifMetaInfo.get("reason").getAsString());
                    } else {
                        interfaceToMtuMap.put(ifPrimitive.get("interface_id").getAsString(), "-1");
                    }
                }

                LinkMtuMismatchEvent linkMtuMismatchEvent = new LinkMtuMismatchEvent();

                Reference switch1Ref = new Reference();
                ModelKey switch1MK = new ModelKey();
                switch1MK.setKey(intentPrimitive.get("source_device_id").getAsString());
                switch1Ref.setModelKey(switch1MK);
                linkMtuMismatchEvent.setSwitch1(switch1Ref);

                Reference switch2Ref = new Reference();
                ModelKey switch2MK = new ModelKey();
                switch2MK.setKey(intentPrimitive.get("target_device_id").getAsString());
                switch2Ref.setModelKey(switch2MK);
                linkMtuMismatchEvent.setSwitch2(switch2Ref);

                Reference port1Ref = new Reference();
                ModelKey port1MK = new ModelKey();
                port1MK.setKey(intentPrimitive.get("source_interface_id").getAsString());
                port1Ref.setModelKey(port1MK);
                linkMtuMismatchEvent.setPort1(port1Ref);

                Reference port2Ref = new Reference();
                ModelKey port2MK = new ModelKey();
                port2MK.setKey(intentPrimitive.get("target_interface_id").getAsString());
                port2Ref.setModelKey(port2MK);
                linkMtuMismatchEvent.setPort2(port2Ref);

                linkMtuMismatchEvent.addAnchorEntity(port1Ref);
                linkMtuMismatchEvent.addAnchorEntity(port2Ref);
                linkMtuMismatchEvent.addRelatedEntity(switch1Ref);
                linkMtuMismatchEvent.addRelatedEntity(switch2Ref);
                linkMtuMismatchEvent.setManager(switch1Ref);
                linkMtuMismatchEvent.addAssociatedManager(switch2Ref);
                linkMtuMismatchEvent.setTimestampInMs(now);
                // NumberUtils.toInt falls back to 0 for null or unparsable text, so an interface
                // with no sub-result gets 0. Example: reason "9000" gives 9000, and a blank reason
                // gives -1.
                linkMtuMismatchEvent.setMtu1(NumberUtils.toInt(interfaceToMtuMap.get(intentPrimitive.get("source_interface_id").getAsString()), 0));
                linkMtuMismatchEvent.setMtu2(NumberUtils.toInt(interfaceToMtuMap.get(intentPrimitive.get("target_interface_id").getAsString()), 0));

                // The keys are added as switch1, switch2, port1, port2; reordering them changes
                // the list passed to generateGuid.
                List<String> mks = new ArrayList<>();
                mks.add(switch1MK.toString());
                mks.add(switch2MK.toString());
                mks.add(port1MK.toString());
                mks.add(port2MK.toString());

                linkMtuMismatchEvent.setObjectGuid(generateGuid(mks, "MtuMismatchEvent"));

                retList.add(linkMtuMismatchEvent);

            } catch (Exception e) {
                logger.error("MtuMismatch: Failed to process intent", e);
            }
        }
    }
}
