/*
 * Turns an HSRP/VRRP configuration intent result, given as a JSON string, into
 * HSRPConfigurationEvent objects. map parses the payload and hands the top-level result array to
 * processAffectedDevices. It returns an empty list when the payload is null, empty, "{}" or lacks
 * the "generic"/"sub_results" shape. processAffectedDevices builds one event per array entry, with
 * a shared timestamp, a title key, a group id, and device and interface references gathered from
 * two nested levels of sub_results. A set of GUIDs seen during the call gives a repeated
 * device/interface grouping a GUID that also includes its title and group id.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.HSRPConfigurationEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VeriflowHSRPConfigurationStoreConfigMapper extends BaseVeriflowIntentMapper {

    /**
     * Raw intent result JSON, set once in the constructor and read by map on each call.
     */
    final String intentsJson;

    final int customerId;

    public VeriflowHSRPConfigurationStoreConfigMapper(
            String intentsJson,
            int customerId){

        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    /**
     * Known result titles, matched by exact text in processAffectedDevices; in declared order they
     * map to the message keys hsrpConfigurationEvent.title1 through title6.
     */
    private enum HSRPTITLE{
        SINGLEMASTER("Single HSRP/VRRP device found (Master)"),
        SINGLESTANDBY("Single HSRP/VRRP device found (Standby)"),
        MASTERDOWN("Down Master Interface"),
        STANDBYMASTERDISCONNECT("Standby interface doesn't know Master"),
        MASTERSTANDBYDISCONNECT("Master interface doesn't know Standby"),
        TWOACTIVEMASTERS("2 Active Master Interfaces"),;
        private final String name;
        private HSRPTITLE(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }
    }

    @Override
    public List<IEvent> map() {
        // Every exit path returns this list, so callers get an empty list, not null, for an empty,
        // malformed or failing payload.
        List<IEvent> retList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();

        if(NullOrEmpty.isTrue(intentsJson)){
            logger.info("HSRPConfiguration: Intent Json has no payload.");
            return retList;
        }
        try{
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            // A payload of only {} parses fine but has no "generic" member; returning here keeps
            // that normal empty case from reaching the catch and being logged as an error.
            if(jsonObject.toString().equals("{}")){
                logger.info("HSRPConfiguration: Intent Json payload is empty.");
                return retList;
            }

            // Gson's get returns null for an absent member, so a missing "generic" or
            // "sub_results" throws here and lands in the catch below, giving an empty result.
            JsonObject topJsonObject = jsonObject.get("generic").getAsJsonObject();
            JsonArray deviceList = topJsonObject.get("sub_results").getAsJsonArray();

            //All affected devices under this object
            processAffectedDevices(deviceList, retList);

        }catch(Exception e){
            // Parse or shape errors drop the whole payload; errors inside a single device entry
            // are caught per entry in processAffectedDevices and do not reach here.
            logger.error("HSRPConfiguration: Failed to create intent list", e);
            return retList;
        }


        return retList;
    }

    private void processAffectedDevices(JsonArray deviceList, List<IEvent> retList){

        // One timestamp serves every event of this payload, and the GUID set is scoped to this
        // call, so collisions are only detected among entries of the same payload.
        long now = System.currentTimeMillis();
        Set<String> guids = new HashSet<>();
        //Now iterate through each device
        for(int idx=0;idx<deviceList.size();idx++){
            // Each entry has its own try, so a malformed entry is logged and skipped while the
            // remaining entries are still mapped.
            try {
                HSRPConfigurationEvent hsrpConfigurationEvent = new HSRPConfigurationEvent();
                hsrpConfigurationEvent.setTimestampInMs(now);
                //get a device_obj
                JsonObject devicesObjectList = deviceList.get(idx).getAsJsonObject();
                //within the device_obj we have: "meta_info", "primitive", "sub_results"
                JsonObject metaInfo = devicesObjectList.get("meta_info").getAsJsonObject();
                //get the title
                String title = metaInfo.get("title").getAsString();
                // compareTo(...) == 0 is an exact, case-sensitive match; a title with different
                // text falls to the else branch, where the event is still built and added but with
                // no error title set.
                if(title.compareTo(HSRPTITLE.SINGLEMASTER.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title1");
                }else if(title.compareTo(HSRPTITLE.SINGLESTANDBY.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title2");
                }else if(title.compareTo(HSRPTITLE.MASTERDOWN.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title3");
                }else if(title.compareTo(HSRPTITLE.STANDBYMASTERDISCONNECT.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title4");
                }else if(title.compareTo(HSRPTITLE.MASTERSTANDBYDISCONNECT.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title5");
                }else if(title.compareTo(HSRPTITLE.TWOACTIVEMASTERS.getName()) == 0){
                    hsrpConfigurationEvent.setHsrpConfigurationErrorTitle("hsrpConfigurationEvent.title6");
                }else {
                    logger.error("HSRPConfiguration: Unrecognized tile from policy manager: {}", title);
                }
                //get proto group id
                hsrpConfigurationEvent.setProtoGroupId(metaInfo.get("group_id").getAsString());
                //get sub_results from device_obj
                JsonArray subResults = devicesObjectList.get("sub_results").getAsJsonArray();

                List<Reference> deviceRef = new ArrayList<>();
                List<Reference> ifRef = new ArrayList<>();
                List<String> guidMKs = new ArrayList<>();
                // Two nested levels: each sub_result holds its own sub_results, and each of those
                // is one device candidate whose first child gives the paired interface; e.g. outer
                // entries with 3 and 1 inner entries give 4 device/interface pairs.
                for(int sidx = 0;sidx<subResults.size();sidx++){
                    //iterate each sub_result and get the device obj, this also could exist as multiple
                    JsonArray subObj = subResults.get(sidx).getAsJsonObject().get("sub_results").getAsJsonArray();
                    for(int ssidx=0;ssidx<subObj.size();ssidx++){
                        JsonObject resObj = subObj.get(ssidx).getAsJsonObject();
                        //Here is the actual device candidate
                        String deviceMK = resObj.get("primitive").getAsJsonObject().get("id").getAsString();
                        // Only the first child is read; an inner entry with an empty sub_results
                        // array throws here, and the catch skips the whole device entry.
                        String interfaceMK = resObj.get("sub_results").getAsJsonArray().get(0).getAsJsonObject().get("primitive").getAsJsonObject().get("id").getAsString();
                        Reference device = new Reference(deviceMK, null);
                        Reference interf = new Reference(interfaceMK, null);
                        deviceRef.add(device);
                        ifRef.add(interf);
                        // Device and interface keys go in pairwise, so the GUID input depends on
                        // the order of pairs in the payload.
                        guidMKs.add(deviceMK);
                        guidMKs.add(interfaceMK);
                        hsrpConfigurationEvent.addAnchorEntity(device);
                        hsrpConfigurationEvent.addRelatedEntity(interf);
                    }
                }
                hsrpConfigurationEvent.setDeviceReference(deviceRef);
                hsrpConfigurationEvent.setInterfaceReference(ifRef);
                String guid = generateGuid(guidMKs, "HSRPConfigurationEvent");
                // An entry on the device and interface pairs of an earlier entry (another title
                // or group) also takes its title and group id into its GUID.
                if (!guids.add(guid)) {
                    // E.g. two entries on pair (D1, I1), titled Down Master Interface and 2 Active
                    // Master Interfaces, first both produce [D1, I1]; the second then uses [D1,
                    // I1, its title, its group id].
                    guidMKs.add(title);
                    guidMKs.add(metaInfo.get("group_id").getAsString());
                    guid = generateGuid(guidMKs, "HSRPConfigurationEvent");
                }
                hsrpConfigurationEvent.setObjectGuid(guid);
                // One count per device/interface pair, so a device listed in two pairs counts
                // twice.
                hsrpConfigurationEvent.setEntityCount(deviceRef.size()); //Make the number of devices as the entity count
                retList.add(hsrpConfigurationEvent);
            }catch(Exception e){
                logger.error("HSRPConfiguration: Failed to process intent", e);
            }

        }

    }
}
