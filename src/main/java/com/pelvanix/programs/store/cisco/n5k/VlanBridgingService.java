/*
 * Holds a per-device VLAN translation table, loaded once from the vlan-mapping.txt classpath
 * resource, and answers lookups against it. initVlanBridingConfig parses the resource into
 * DeviceVlanMappings and copies each from/to pair into deviceVlanMappingMap, keyed by device id.
 * getBridgedVlan and getBridgedVlanInterfaceName then read that map. All state is static and
 * shared by every caller, and lookups made before loading, or after a failed load, return their
 * input unchanged.
 */
package com.pelvanix.programs.store.cisco.n5k;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.programs.cisco.DeviceVlanMapping;
import com.pelvanix.programs.cisco.DeviceVlanMappings;
import com.pelvanix.programs.cisco.VlanMapping;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class VlanBridgingService {

    private static final Logger logger = LoggerFactory.getLogger(VlanBridgingService.class);

    private static final String DEFAULT_VLAN_MAPPING_LOCATION = "/vlan-mapping.txt";

    /**
     * Maps each device id to its own table of source VLAN id to bridged VLAN id; it stays empty
     * until initVlanBridingConfig fills it.
     */
    public static Map<String, Map<Integer, Integer>> deviceVlanMappingMap = new HashMap<>();

    public static DeviceVlanMappings deviceVlanMappings;

    /**
     * Loads up the Vlan mapping from the classpath file only once
     */
    public static void initVlanBridingConfig() throws IOException {
        // The parsed result doubles as the loaded flag: if parsing throws, the field stays null
        // and a later call tries again.
        if (deviceVlanMappings != null) {
            return;
        }
        deviceVlanMappings = (DeviceVlanMappings) CommonUtils.parse(new ClassPathResource(DEFAULT_VLAN_MAPPING_LOCATION), DeviceVlanMappings.newBuilder());
        if (deviceVlanMappings != null) {
            for (DeviceVlanMapping deviceMapping : deviceVlanMappings.getDeviceVlanMappingList()) {
                String deviceId = deviceMapping.getDeviceId();
                // Several entries for the same device merge into one map, and a repeated from id
                // keeps the last to id.
                Map<Integer, Integer> valueMap = deviceVlanMappingMap.get(deviceId);
                if (valueMap == null) {
                    valueMap = new HashMap<>();
                    deviceVlanMappingMap.put(deviceId, valueMap);
                }
                for (VlanMapping vlanMapping : deviceMapping.getVlanMappingList()) {
                    int from = vlanMapping.getFromVlanId();
                    int to = vlanMapping.getToVlanId();
                    valueMap.put(from, to);
                }
            }
            logger.info("Successfully populated deviceVlanMappings Map, # of devices {}", deviceVlanMappingMap.size());
        }
    }


    /**
     * Utility function to get bridged vlanId, or the source vlanId if no mapping exists
     */
    public static int getBridgedVlan(int sourceVlanId, String deviceId) {
        Map<Integer, Integer> vlanMap = deviceVlanMappingMap.get(deviceId);
        // Only one hop is taken: with 100 to 200 and 200 to 300 for a device, 100 gives 200, not
        // 300.
        if (vlanMap != null && vlanMap.containsKey(sourceVlanId)) {
            return vlanMap.get(sourceVlanId);
        }
        return sourceVlanId;
    }

    public static String getBridgedVlanInterfaceName(String ifName, String deviceId) {
        // The prefix test is case-sensitive and runs outside the try, so ifName must not be null;
        // under the mapping above Vlan100 becomes Vlan200, while a bare Vlan fails to parse and is
        // returned as it was.
        if (!ifName.startsWith("Vlan")) {
            return ifName;
        }
        try {
            String vlanId = ifName.substring("Vlan".length());
            int vlan = Integer.parseInt(vlanId);
            int bridgedVlanId = getBridgedVlan(vlan, deviceId);
            return "Vlan" + bridgedVlanId;
        }
        catch(Exception ex) {
            logger.error("Exception occurred in trying to getBridgedVlanInterfaceName if name {} err {}", ifName, ex.getMessage());
            return  ifName;
        }
    }
}
