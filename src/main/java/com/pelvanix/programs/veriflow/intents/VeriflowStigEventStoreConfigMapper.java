/*
 * Turns a STIG password-check result in JSON into one password event per flagged device. map
 * parses the payload and passes its "generic" object to processIndividualIntent. That method picks
 * an event class from the result's meta_info title, finds where the device entries sit, and hands
 * them to processDevices, which adds the built events to the shared result list. Errors are caught
 * and logged at each of the three levels, so a bad payload, title or device yields fewer events
 * instead of an exception.
 */
package com.pelvanix.programs.veriflow.intents;

import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.StigAccountPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigConsolePasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigDefaultPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigMgmtPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigPlaintextPasswdEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.List;

public class VeriflowStigEventStoreConfigMapper extends BaseVeriflowIntentMapper {

    final String intentsJson;
    final int customerId;

    /**
     * These title fragments are matched with contains against meta_info.title. The if/else chain
     * tests them in the order accounts, console, default, mgmt, plaintext, so a title holding more
     * than one fragment maps to the first that matches.
     */
    public static final String accountsPasswd = "Devices whose admin accounts are not password protected";
    public static final String consolePasswd = "Devices have console/auxiliary ports that are";
    public static final String defaultPasswd = "Devices that use default passwords that are provided by the manufacturer";
    public static final String mgmtPasswd = "Devices whose VTY ports aren't password protected";
    public static final String plaintextPasswd = "Devices that have passwords viewable in plain text";

    public VeriflowStigEventStoreConfigMapper(String intentsJson, int customerId) {
        this.intentsJson = intentsJson;
        this.customerId = customerId;
    }

    /**
     * Returns an empty list for a null or empty string, for an object with no members, or when
     * parsing or the "generic" lookup throws. Otherwise it returns whatever
     * processIndividualIntent added.
     */
    @Override
    public List<IEvent> map() {
        List<IEvent> retList = new ArrayList<IEvent>();

        JsonParser jsonParser = new JsonParser();

        if (NullOrEmpty.isTrue(intentsJson)) {
            logger.info("Stig: Intent Json has no payload.");
            return retList;

        }
        try {
            JsonObject jsonObject = jsonParser.parse(intentsJson).getAsJsonObject();

            // Comparing the re-serialised object with "{}" catches valid JSON that has no members,
            // before the "generic" lookup is attempted.
            if (jsonObject.toString().equals("{}")) {
                logger.info("Stig: Intent Json payload is empty.");
                return retList;
            }

            JsonObject topJsonObject = jsonObject.get("generic").getAsJsonObject();

            processIndividualIntent(topJsonObject, retList);

        } catch (Exception e) {
            logger.error("Stig: Failed to create STIG intent list", e);
        }

        return retList;
    }

    /**
     * Dispatches on the top result's meta_info.title. A title that matches none of the five
     * fragments adds no events and logs nothing.
     */
    private void processIndividualIntent(JsonObject intentList, List<IEvent> retList) {
        try {
            String metaInfoTitle = intentList.getAsJsonObject("meta_info").get("title").getAsString();

            if (NullOrEmpty.isTrue(metaInfoTitle)) {
                logger.error("Stig: Got empty meta info title for object {}", intentList.toString());
                return;
            }

            /* Devices at sub_results level for all events except consolePasswd */
            JsonArray subResults = intentList.getAsJsonArray("sub_results");
            if(metaInfoTitle.contains(accountsPasswd)) {
            	processDevices(subResults, StigAccountPasswdEvent.class, "StigAccountPasswdEvent", retList);
            	logger.info("Account Password Event");
            }
            /* Devices at nested 2 sub_results level for consolePasswd */
            else if (metaInfoTitle.contains(consolePasswd)) {
                      // Console results sit one level deeper: each child result is a port group.
                      // Only children whose title names console or auxiliary ports pass their own
                      // sub_results on as devices, so a device listed under both children gets an
                      // event from each.
                      for(int subIdx = 0; subIdx < subResults.size(); subIdx++) {
                          JsonObject subResultObj = subResults.get(subIdx).getAsJsonObject();
                          String subTitle = subResultObj.getAsJsonObject("meta_info").get("title").getAsString();
                          JsonArray subSubResults = subResultObj.getAsJsonArray("sub_results");
                          
                          if(subTitle.contains("Devices have console ports that are") || subTitle.contains("Devices have auxiliary ports that are")) {
                            processDevices(subSubResults, StigConsolePasswdEvent.class, "StigConsolePasswdEvent", retList);
                            logger.info("Console Password Event");
                          }
                      }
                  }
            else if (metaInfoTitle.contains(defaultPasswd)) {
            	processDevices(subResults, StigDefaultPasswdEvent.class, "StigDefaultPasswdEvent", retList);
            	logger.info("Default Password Event");
            }
            else if (metaInfoTitle.contains(mgmtPasswd)) {
            	processDevices(subResults, StigMgmtPasswdEvent.class, "StigMgmtPasswdEvent", retList);
            	logger.info("Mgmt Password Event");
            }
            else if (metaInfoTitle.contains(plaintextPasswd)) {
            	processDevices(subResults, StigPlaintextPasswdEvent.class, "StigPlaintextPasswdEvent", retList);
            	logger.info("Plaintext Password Event");
            }
        }
        
         catch(Exception e) {
        	 logger.error("Stig: Failed to process intent.",e);
         }
      }

    /* common processing for all STIG intent types: one event of the given class per device */
    private void processDevices(JsonArray subResults, Class clazz, String intentType, List<IEvent> retList) {
    	
    	// The time is taken once before the loop, so every event from one call shares the same
    	// timestamp.
    	long now = System.currentTimeMillis();
    	for(int subIdx = 0; subIdx < subResults.size(); subIdx++) {
    		// The try covers a single element. A device whose entry throws is logged and skipped
    		// while the rest are still mapped; causes include a missing primitive or id, a class
    		// that is not a StigPasswdEvent, or a class without a usable no-argument constructor.
    		try {
    			StigPasswdEvent sEvent = (StigPasswdEvent) clazz.newInstance();   	
    			JsonObject subResultObj = subResults.get(subIdx).getAsJsonObject();
    			
    			JsonObject ifPrimitive = subResultObj.getAsJsonObject("primitive");
    			String deviceMkString = ifPrimitive.get("id").getAsString();
    			
    			ModelKey deviceMk = ModelKey.create(deviceMkString);
    			
    			List<Reference> deviceRefs = new ArrayList<Reference>();
    			Reference deviceReference = new Reference();
    			deviceReference.setModelKey(deviceMk);
    			deviceRefs.add(deviceReference);
    			
    			// Reads the same array element again to reach its meta_info. A JSON-null or empty
    			// reason becomes "Not available."; any other string is kept as is.
    			JsonObject metaInfo = subResults.get(subIdx).getAsJsonObject();
    			String reasonString = new String();
    			
    			if(metaInfo.getAsJsonObject("meta_info").get("reason").isJsonNull() || metaInfo.getAsJsonObject("meta_info").get("reason").getAsString().isEmpty()) {
    			    reasonString = "Not available.";
    			}
    			else {
    			   reasonString = metaInfo.getAsJsonObject("meta_info").get("reason").getAsString();
    			}
    			
                sEvent.setTimestampInMs(now);
                sEvent.setDevicesPasswordRef(deviceRefs);
                // The single device reference is the event's device list and also its only anchor
                // and its only related entity. Each of these gets its own set built from
                // deviceRefs.
                sEvent.setAnchorEntities(Sets.newHashSet(deviceRefs));
                sEvent.setRelatedEntities(Sets.newHashSet(deviceRefs));
                sEvent.setReason(reasonString);
    			
                // The GUID input is the one device key together with the intent type name, so the
                // same device flagged under two STIG types produces two different inputs.
                List<String> deviceMks = new ArrayList<String>();
                deviceMks.add(deviceMk.toString());
                sEvent.setObjectGuid(generateGuid(deviceMks, intentType)); 
                sEvent.setEntityType(intentType);
                
                retList.add(sEvent);
    		}
    		catch(Exception e) {
    			logger.error("Stig: Failed to generate intent device list.",e);
    		}
    	}
    }
}
