/*
 * Loads per-customer mappings from dvpg id to native VLAN id once, from a classpath text resource,
 * into static state shared by all instances, and answers lookups by customer and dvpg id. Lookups
 * made before initNativeVlanBridingConfig has run find nothing.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.programs.DvpgVlanMapping;
import com.pelvanix.programs.NativeVlanMapping;
import com.pelvanix.programs.NativeVlanMappings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class NativeVlanMappingService {
    private static final Logger logger = LoggerFactory.getLogger(NativeVlanMappingService.class);

    private static final String NATIVE_DVPG_VLAN_TXT = "/native-dvpg-vlan.txt";
    /**
     * Maps customer id to a map from dvpg id to VLAN id; it is filled only by the init method.
     */
    public static Map<Integer, Map<String, Integer>> nativeVlanMappings = new HashMap<>();

    public static NativeVlanMappings vlanMappings;

    public void initNativeVlanBridingConfig() throws IOException {
        // A non-null vlanMappings marks the data as loaded, so repeated calls do nothing; if
        // parsing yields null, the next call tries again.
        if (vlanMappings != null) {
            return;
        }

        vlanMappings = (NativeVlanMappings) CommonUtils.parse(new ClassPathResource(NATIVE_DVPG_VLAN_TXT), NativeVlanMappings.newBuilder());
        if (vlanMappings != null) {
            for (NativeVlanMapping vlanMapping : vlanMappings.getNativeVlanMappingList()) {
                int customerId = vlanMapping.getCustomerId();
                List<DvpgVlanMapping> dvpgVlanMapping = vlanMapping.getDvpgMappingList();
                // Several entries for the same customer merge into one inner map instead of
                // replacing it.
                Map<String, Integer> valueMap = nativeVlanMappings.get(customerId);
                if(valueMap == null){
                    valueMap = new HashMap<>();
                    nativeVlanMappings.put(customerId, valueMap);
                }

                for(DvpgVlanMapping dvpgMap : dvpgVlanMapping){
                    String dvpgId =dvpgMap.getDvpgId();
                    int vlanId =  dvpgMap.getVlanId();
                    // A dvpg id repeated for the same customer keeps the VLAN id of the last entry
                    // read.
                    valueMap.put(dvpgId, vlanId);
                    logger.info("Setting vlan {} to dvpg {} on customer {}" , vlanId, dvpgId, customerId);
                }
            }
        }
    }

    /**
     * Returns null when the customer has no mappings or the dvpg id is not mapped for that
     * customer.
     */
    public Integer getNativeVlan(int customerId, String dvpg){
        Map<String, Integer> dvpgMap = nativeVlanMappings.get(customerId);
        if(dvpgMap != null && dvpgMap.containsKey(dvpg)) {
            return dvpgMap.get(dvpg);
        }
        return null;
    }

}
