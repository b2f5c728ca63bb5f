/*
 * Turns a port-channel mismatch intent payload into PortChannelMismatchEvent objects. The JSON
 * nests three levels under generic.sub_results: nodes, then the port channels within each node,
 * then the link intents within each port channel. map walks the first two levels and calls
 * processIndividualIntent once per port channel, passing that channel's meta_info so its title is
 * stamped on every event. processIndividualIntent maps each link's interfaces to the reason text
 * of their sub-results, builds the switch and port references, and appends one event per link to
 * the shared result list.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.PortChannelMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VeriflowPortChannelMismatchEventStoreConfigMapper extends BaseVeriflowIntentMapper  {

    final String intentsJson;
    final int customerId;

    public VeriflowPortChannelMismatchEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }


    @Override
    public List<IEvent> map() {

        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)) {
            logger.info("PortChannelMismatch: Intent Json has no payload.");
            return retList;
        }

        try {
            // A payload that is not a JSON object throws here and ends in the logged catch below
            // with an empty list.
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            if (jsonObject.toString().equals("{}")) {
                logger.info("PortChannelMismatch: Intent Json payload is empty.");
                return retList;
            }

            JsonObject topJsonObject = jsonObject.get("generic").getAsJsonObject();

            JsonArray nodeList = topJsonObject.get("sub_results").getAsJsonArray();


            // Structural errors at the node or port-channel level are caught only by the outer
            // try, so the first one stops the walk; events added by earlier port channels remain
            // in the returned list.
            for (int idx = 0; idx < nodeList.size(); idx++) {
                JsonArray pcList = nodeList.get(idx).getAsJsonObject().get("sub_results").getAsJsonArray();
                for(int pcIdx=0; pcIdx < pcList.size(); pcIdx++ ){
                    // meta_info is read before the intents, so a port channel without it aborts
                    // the walk even if its intents are well formed.
                    JsonObject portChannelMeta = pcList.get(pcIdx).getAsJsonObject().get("meta_info").getAsJsonObject();
                    JsonArray intentList = pcList.get(pcIdx).getAsJsonObject().get("sub_results").getAsJsonArray();

                    processIndividualIntent(intentList, retList, portChannelMeta);
                }
            }
        } catch (Exception e) {
            logger.error("PortChannelMismatch: Failed to create intent list", e);
        }


        return retList;
    }

    private void processIndividualIntent(JsonArray intentList, List<IEvent> retList, JsonObject portChannelMeta) {

        // Each call takes its own timestamp, so events from different port channels may carry
        // different times.
        long now = System.currentTimeMillis();

        for(int idx = 0; idx < intentList.size(); idx++) {
            // A failure inside one link intent is logged and skips only that link.
            try {
                JsonObject intentObject = intentList.get(idx).getAsJsonObject();

                JsonObject intentPrimitive = intentObject.getAsJsonObject("primitive");

                JsonArray subResults = intentObject.getAsJsonArray("sub_results");

                Map<String, String> interfaceToChannelStateMap = new HashMap<>();
                // Unlike the MTU mapping, reason is required here: a sub-result without it throws
                // and the whole link intent is skipped. Repeated interface ids keep the last
                // reason.
                for(int srIdx = 0; srIdx < subResults.size(); srIdx++) {
                    JsonObject subResultObj = subResults.get(srIdx).getAsJsonObject();
                    JsonObject ifMetaInfo = subResultObj.getAsJsonObject("meta_info");
                    JsonObject ifPrimitive = subResultObj.getAsJsonObject("primitive");
                    interfaceToChannelStateMap.put(ifPrimitive.get("interface_id").getAsString(),ifMetaInfo.get("reason").getAsString());
                }


                PortChannelMismatchEvent portChannelMismatchEvent = new PortChannelMismatchEvent();

                Reference switch1Ref = new Reference();
                ModelKey switch1MK = new ModelKey();
                switch1MK.setKey(intentPrimitive.get("source_device_id").getAsString());

                switch1Ref.setModelKey(switch1MK);
                portChannelMismatchEvent.setSwitch1(switch1Ref);

                Reference switch2Ref = new Reference();
                ModelKey switch2MK = new ModelKey();
                switch2MK.setKey(intentPrimitive.get("target_device_id").getAsString());
                switch2Ref.setModelKey(switch2MK);
                portChannelMismatchEvent.setSwitch2(switch2Ref);


                Reference port1Ref = new Reference();
                ModelKey port1MK = new ModelKey();
                port1MK.setKey(intentPrimitive.get("source_interface_id").getAsString());
                port1Ref.setModelKey(port1MK);
                portChannelMismatchEvent.setPort1(port1Ref);

                Reference port2Ref = new Reference();
                ModelKey port2MK = new ModelKey();
                port2MK.setKey(intentPrimitive.get("target_interface_id").getAsString());
                port2Ref.setModelKey(port2MK);
                portChannelMismatchEvent.setPort2(port2Ref);


                portChannelMismatchEvent.addAnchorEntity(port1Ref);
                portChannelMismatchEvent.addAnchorEntity(port2Ref);
                portChannelMismatchEvent.addRelatedEntity(switch1Ref);
                portChannelMismatchEvent.addRelatedEntity(switch2Ref);
                portChannelMismatchEvent.setManager(switch1Ref);
                portChannelMismatchEvent.addAssociatedManager(switch2Ref);

                // The title is read per intent, so a port channel whose meta_info lacks a title
                // drops every one of its intents, each logged separately.
                portChannelMismatchEvent.setPortChannelMembership(portChannelMeta.get("title").getAsString());
                // A port whose interface id has no matching sub-result gets a null channel state
                // rather than an error.
                portChannelMismatchEvent.setPort1ChannelState(interfaceToChannelStateMap.get(intentPrimitive.get("source_interface_id").getAsString()));
                portChannelMismatchEvent.setPort2ChannelState(interfaceToChannelStateMap.get(intentPrimitive.get("target_interface_id").getAsString()));

                // generateGuid receives the keys in the order switch1, switch2, port1, port2,
                // together with the label "PortChannelMismatchEvent".
                List<String> mks = new ArrayList<>();
                mks.add(switch1MK.toString());
                mks.add(switch2MK.toString());
                mks.add(port1MK.toString());
                mks.add(port2MK.toString());

                portChannelMismatchEvent.setObjectGuid(generateGuid(mks,"PortChannelMismatchEvent"));
                portChannelMismatchEvent.setTimestampInMs(now);


                retList.add(portChannelMismatchEvent);

            } catch (Exception e) {
                logger.error("PortChannelMismatch: Failed to process intent", e);
            }

        }
    }
}
