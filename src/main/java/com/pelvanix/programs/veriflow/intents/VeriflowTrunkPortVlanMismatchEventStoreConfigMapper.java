/*
 * Turns a trunk-link check result in JSON into mismatch events between pairs of switch ports. map
 * walks the groups under generic.sub_results and passes each group's intents, with the group's
 * meta_info title, to processIndividualIntent. For each intent, that method first collects a
 * reason string per interface id from the intent's sub_results. It then builds references for the
 * two switches and the two ports. By the group title it creates a port-mode, native-VLAN-tagging,
 * native-VLAN or trunk-VLAN event, whose per-port values are parsed from those reasons. Errors are
 * caught per intent and logged, so one malformed intent drops only its own event.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.NativeVlanTaggingModes;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.NativeVlanMismatchEvent;
import com.pelvanix.model.core.events.veriflow.NativeVlanTaggingMismatchEvent;
import com.pelvanix.model.core.events.veriflow.PortModeMismatchEvent;
import com.pelvanix.model.core.events.veriflow.PortTrunkMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VeriflowTrunkPortVlanMismatchEventStoreConfigMapper extends BaseVeriflowIntentMapper {
    final String       intentsJson;
    final int          customerId;

    public VeriflowTrunkPortVlanMismatchEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    /**
     * Returns an empty list for a null or empty payload, for an object with no members, or when
     * parsing or reading generic.sub_results throws. A failure part way through the group loop
     * still returns the events that earlier groups already added.
     */
    @Override
    public List<IEvent> map() {
        List<IEvent> retList = new ArrayList<IEvent>();

        JsonParser jsonParser = new JsonParser();

        if (NullOrEmpty.isTrue(intentsJson)) {
            logger.info("TrunkPortVlanMismatch: Intent Json has no payload.");
            return retList;
        }
        try {
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            if (jsonObject.toString().equals("{}")) {
                logger.info("TrunkPortVlanMismatch: Intent Json payload is empty.");
                return retList;
            }

            JsonObject topJsonObject = jsonObject.get("generic").getAsJsonObject();
            JsonArray intentGroupList = topJsonObject.get("sub_results").getAsJsonArray();

            // Each group's title decides the event type for all of its intents; for example, a
            // group titled "Native VLAN Mismatch" yields only NativeVlanMismatchEvent objects. A
            // group missing meta_info or sub_results throws here, outside the per-intent try, so
            // the outer catch ends the whole loop.
            for (int iglIdx = 0; iglIdx < intentGroupList.size(); iglIdx++) {
                JsonObject intentGroupObject = intentGroupList.get(iglIdx).getAsJsonObject();
                String trunkEventType = intentGroupObject.getAsJsonObject("meta_info").get("title").getAsString();
                JsonArray intentList = intentGroupObject.getAsJsonArray("sub_results");

                processIndividualIntent(intentList, retList, trunkEventType);

            }
        } catch (Exception e) {
            logger.error("TrunkPortVlanMismatch: Failed to create intent list", e);
        }

        return retList;
    }

    private void processIndividualIntent(JsonArray intentList, List<IEvent> retList, String trunkEventType) {

        // Taken once per group, so all events built from one group share a timestamp.
        long now = System.currentTimeMillis();
        for (int idx = 0; idx < intentList.size(); idx++) {
            try {
                JsonObject intentObject = intentList.get(idx).getAsJsonObject();
                JsonObject intentPrimitive = intentObject.getAsJsonObject("primitive");
                JsonArray subResults = intentObject.getAsJsonArray("sub_results");

                // Maps each interface id in the intent's sub_results to its reason string. That
                // string later supplies the port's mode, tagging mode, native VLAN or VLAN list,
                // depending on the branch. A later entry with the same interface id replaces an
                // earlier one.
                Map<String, String> interfaceToReasonMap = new HashMap<>();
                for (int srIdx = 0; srIdx < subResults.size(); srIdx++) {
                    JsonObject subResultObj = subResults.get(srIdx).getAsJsonObject();
                    JsonObject ifMetaInfo = subResultObj.getAsJsonObject("meta_info");
                    JsonObject ifPrimitive = subResultObj.getAsJsonObject("primitive");
                   
                    // handle "None"
                    if (ifMetaInfo.has("reason") && !ifMetaInfo.get("reason").getAsString().trim().isEmpty()) {
                        // A non-blank reason is stored untrimmed; only the blank check trims it,
                        // so " 10" is kept with its space and would fail the later integer parse.
                        interfaceToReasonMap.put(ifPrimitive.get("interface_id").getAsString(), ifMetaInfo.get("reason").getAsString());
                    }
                    else if (trunkEventType.equalsIgnoreCase("Trunk type mismatch")) {
                        interfaceToReasonMap.put(ifPrimitive.get("interface_id").getAsString(), SwitchPortMode.NOT_AVAILABLE.name());
                    }
                    else {
                        interfaceToReasonMap.put(ifPrimitive.get("interface_id").getAsString(), "None");
                    }
                }

                Reference switch1Ref = new Reference();
                ModelKey switch1MK = new ModelKey();
                switch1MK.setKey(intentPrimitive.get("source_device_id").getAsString());
                switch1Ref.setModelKey(switch1MK);

                Reference switch2Ref;
                String switch2MkStr = intentPrimitive.get("target_device_id").getAsString();
                // When both ends are on the same device, switch2 reuses the switch1 reference
                // object rather than building a second one from the same key.
                if (!switch1MK.getKey().equals(switch2MkStr)) {
                    switch2Ref = new Reference(ModelKey.create(switch2MkStr));
                } else {
                    switch2Ref = switch1Ref;
                }

                Reference port1Ref = new Reference();
                ModelKey port1MK = new ModelKey();
                port1MK.setKey(intentPrimitive.get("source_interface_id").getAsString());
                port1Ref.setModelKey(port1MK);

                Reference port2Ref = new Reference();
                ModelKey port2MK = new ModelKey();
                port2MK.setKey(intentPrimitive.get("target_interface_id").getAsString());
                port2Ref.setModelKey(port2MK);

                // The GUID input lists the keys in a fixed order: source switch, target switch,
                // source port, target port. Each branch pairs this list with its own type name.
                List<String> mks = new ArrayList<>();
                mks.add(switch1MK.toString());
                mks.add(switch2MkStr);
                mks.add(port1MK.toString());
                mks.add(port2MK.toString());

                // Titles are compared whole and without regard to case. So "native vlan mismatch"
                // matches, but a title with extra words falls through to the final else and
                // becomes a PortTrunkMismatchEvent.
                if (trunkEventType.equalsIgnoreCase("Trunk type mismatch")) {
                    PortModeMismatchEvent portModeMismatchEvent = new PortModeMismatchEvent();
                    portModeMismatchEvent.setSwitch1(switch1Ref);
                    portModeMismatchEvent.setSwitch2(switch2Ref);
                    portModeMismatchEvent.setPort1(port1Ref);
                    portModeMismatchEvent.setPort2(port2Ref);
                    // In every branch each port and switch is added both as an anchor and as a
                    // related entity. The source switch becomes the manager and the target switch
                    // an associated manager.
                    portModeMismatchEvent.addAnchorEntity(port1Ref);
                    portModeMismatchEvent.addRelatedEntity(port1Ref);
                    portModeMismatchEvent.addAnchorEntity(port2Ref);
                    portModeMismatchEvent.addRelatedEntity(port2Ref);
                    portModeMismatchEvent.addAnchorEntity(switch1Ref);
                    portModeMismatchEvent.addRelatedEntity(switch1Ref);
                    portModeMismatchEvent.addAnchorEntity(switch2Ref);
                    portModeMismatchEvent.addRelatedEntity(switch2Ref);
                    portModeMismatchEvent.setManager(switch1Ref);
                    portModeMismatchEvent.addAssociatedManager(switch2Ref);

                    // SwitchPortMode.valueOf needs the stored reason to equal a constant name
                    // exactly, including case. The NOT_AVAILABLE default always does. Other text,
                    // or an interface id absent from the map (which gives null), throws; the outer
                    // catch logs it and the intent adds no event.
                    portModeMismatchEvent.setPort1Mode(
                            SwitchPortMode.valueOf(interfaceToReasonMap.get(intentPrimitive.get("source_interface_id").getAsString())));
                    portModeMismatchEvent.setPort2Mode(
                            SwitchPortMode.valueOf(interfaceToReasonMap.get(intentPrimitive.get("target_interface_id").getAsString())));

                    portModeMismatchEvent.setObjectGuid(generateGuid(mks, "PortModeMismatchEvent"));
                    portModeMismatchEvent.setTimestampInMs(now);

                    retList.add(portModeMismatchEvent);
                }
                else if (trunkEventType.equalsIgnoreCase("Native VLAN Tagging Mismatch")) {
                    NativeVlanTaggingMismatchEvent nativeVlanTaggingMismatchEvent = new NativeVlanTaggingMismatchEvent();
                    nativeVlanTaggingMismatchEvent.setSwitch1(switch1Ref);
                    nativeVlanTaggingMismatchEvent.setSwitch2(switch2Ref);
                    nativeVlanTaggingMismatchEvent.setPort1(port1Ref);
                    nativeVlanTaggingMismatchEvent.setPort2(port2Ref);
                    nativeVlanTaggingMismatchEvent.addAnchorEntity(port1Ref);
                    nativeVlanTaggingMismatchEvent.addRelatedEntity(port1Ref);
                    nativeVlanTaggingMismatchEvent.addAnchorEntity(port2Ref);
                    nativeVlanTaggingMismatchEvent.addRelatedEntity(port2Ref);
                    nativeVlanTaggingMismatchEvent.addAnchorEntity(switch1Ref);
                    nativeVlanTaggingMismatchEvent.addRelatedEntity(switch1Ref);
                    nativeVlanTaggingMismatchEvent.addAnchorEntity(switch2Ref);
                    nativeVlanTaggingMismatchEvent.addRelatedEntity(switch2Ref);
                    nativeVlanTaggingMismatchEvent.setManager(switch1Ref);
                    nativeVlanTaggingMismatchEvent.addAssociatedManager(switch2Ref);
                    logger.info("Native Vlan Tagging1 : {}, Native Vlan Tagging2 : {}", intentPrimitive.get("source_interface_id").getAsString(), intentPrimitive.get("target_interface_id").getAsString());
                    // Tagging values go through NativeVlanTaggingModes.valueOf. On failure the
                    // error is logged with both interface ids and rethrown, so the outer catch
                    // logs it again and no event is added for this intent.
                    try
                    {
                        nativeVlanTaggingMismatchEvent.setNativeVlanTagging1Enabled(NativeVlanTaggingModes.valueOf(
                                interfaceToReasonMap.get(intentPrimitive.get("source_interface_id").getAsString())));
                        nativeVlanTaggingMismatchEvent.setNativeVlanTagging2Enabled(NativeVlanTaggingModes.valueOf(
                                interfaceToReasonMap.get(intentPrimitive.get("target_interface_id").getAsString())));

                    }
                    catch (Exception e)
                    {
                        CommonUtils.logException(logger, e, String.format("Native VLAN Tagging is not boolean. source : %s, peer : %s",
                                intentPrimitive.get("source_interface_id").getAsString(), intentPrimitive.get("target_interface_id").getAsString()), new HashSet<>());
                        throw new RuntimeException(e);
                    }
                    nativeVlanTaggingMismatchEvent.setObjectGuid(generateGuid(mks, "NativeVlanTaggingMismatchEvent"));
                    nativeVlanTaggingMismatchEvent.setTimestampInMs(now);
                    retList.add(nativeVlanTaggingMismatchEvent);
                }
                else if (trunkEventType.equalsIgnoreCase("Native VLAN Mismatch")) {
                    NativeVlanMismatchEvent nativeVlanMismatchEvent = new NativeVlanMismatchEvent();
                    nativeVlanMismatchEvent.setSwitch1(switch1Ref);
                    nativeVlanMismatchEvent.setSwitch2(switch2Ref);
                    nativeVlanMismatchEvent.setPort1(port1Ref);
                    nativeVlanMismatchEvent.setPort2(port2Ref);
                    nativeVlanMismatchEvent.addAnchorEntity(port1Ref);
                    nativeVlanMismatchEvent.addRelatedEntity(port1Ref);
                    nativeVlanMismatchEvent.addAnchorEntity(port2Ref);
                    nativeVlanMismatchEvent.addRelatedEntity(port2Ref);
                    nativeVlanMismatchEvent.addAnchorEntity(switch1Ref);
                    nativeVlanMismatchEvent.addRelatedEntity(switch1Ref);
                    nativeVlanMismatchEvent.addAnchorEntity(switch2Ref);
                    nativeVlanMismatchEvent.addRelatedEntity(switch2Ref);
                    nativeVlanMismatchEvent.setManager(switch1Ref);
                    nativeVlanMismatchEvent.addAssociatedManager(switch2Ref);
                    logger.info("Native Vlan1 : {}, Native Vlan2 : {} Added reco and message", intentPrimitive.get("source_interface_id").getAsString(), intentPrimitive.get("target_interface_id").getAsString());
                    try
                    {
                        // The native VLAN is a single number, so each Vlan gets the same start and
                        // end; a reason of "10" gives start 10 and end 10. A "None" fallback or
                        // any non-numeric reason throws NumberFormatException, which is logged
                        // here and rethrown to the outer catch.
                        Vlan VLAN1 = new Vlan();
                        VLAN1.setStart(Integer.parseInt(interfaceToReasonMap.get(intentPrimitive.get("source_interface_id").getAsString())));
                        VLAN1.setEnd(Integer.parseInt(interfaceToReasonMap.get(intentPrimitive.get("source_interface_id").getAsString())));
                        nativeVlanMismatchEvent.setNativeVlan1(VLAN1);
                        Vlan VLAN2 = new Vlan();
                        VLAN2.setStart(Integer.parseInt(interfaceToReasonMap.get(intentPrimitive.get("target_interface_id").getAsString())));
                        VLAN2.setEnd(Integer.parseInt(interfaceToReasonMap.get(intentPrimitive.get("target_interface_id").getAsString())));
                        nativeVlanMismatchEvent.setNativeVlan2(VLAN2);
                    }
                    catch (Exception e)
                    {
                        CommonUtils.logException(logger, e, String.format("Native VLAN is not an integer. source VLAN : %s, peer VLAN : %s",
                                intentPrimitive.get("source_interface_id").getAsString(), intentPrimitive.get("target_interface_id").getAsString()), new HashSet<>());
                        throw new RuntimeException(e);
                    }
                    nativeVlanMismatchEvent.setObjectGuid(generateGuid(mks, "NativeVlanMismatchEvent"));
                    nativeVlanMismatchEvent.setTimestampInMs(now);
                    retList.add(nativeVlanMismatchEvent);
                }
                else {
                    // Any other group title ends up here. The VLAN lists are stored as the raw
                    // reason strings, so a port with no reason carries the text "None". An
                    // interface id missing from the map gives null rather than an exception.
                    PortTrunkMismatchEvent portTrunkMismatchEvent = new PortTrunkMismatchEvent();
                    portTrunkMismatchEvent.setSwitch1(switch1Ref);
                    portTrunkMismatchEvent.setSwitch2(switch2Ref);
                    portTrunkMismatchEvent.setPort1(port1Ref);
                    portTrunkMismatchEvent.setPort2(port2Ref);
                    portTrunkMismatchEvent.addAnchorEntity(port1Ref);
                    portTrunkMismatchEvent.addRelatedEntity(port1Ref);
                    portTrunkMismatchEvent.addAnchorEntity(port2Ref);
                    portTrunkMismatchEvent.addRelatedEntity(port2Ref);
                    portTrunkMismatchEvent.addAnchorEntity(switch1Ref);
                    portTrunkMismatchEvent.addRelatedEntity(switch1Ref);
                    portTrunkMismatchEvent.addAnchorEntity(switch2Ref);
                    portTrunkMismatchEvent.addRelatedEntity(switch2Ref);
                    portTrunkMismatchEvent.setManager(switch1Ref);
                    portTrunkMismatchEvent.addAssociatedManager(switch2Ref);
                    portTrunkMismatchEvent.setVlans1(interfaceToReasonMap.get(intentPrimitive.get("source_interface_id").getAsString()));
                    portTrunkMismatchEvent.setVlans2(interfaceToReasonMap.get(intentPrimitive.get("target_interface_id").getAsString()));

                    // This branch's GUID type name is "TrunkPortVlanMismatchEvent", not the
                    // event's class name, so its GUIDs are derived from that string.
                    portTrunkMismatchEvent.setObjectGuid(generateGuid(mks, "TrunkPortVlanMismatchEvent"));
                    portTrunkMismatchEvent.setTimestampInMs(now);

                    retList.add(portTrunkMismatchEvent);
                }

            } catch (Exception e) {
                logger.error("TrunkPortVlanMismatch: Failed to process intent", e);
            }
        }
    }
}
