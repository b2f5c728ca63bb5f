/*
 * Loads a classpath next-hop mapping file once into a static per-customer table and rewrites
 * next-hop IPs through it. initConfig parses the file, then, for each entry, merges its from-to IP
 * pairs into the map for that customer id. getNextHop looks up the customer and IP and returns the
 * mapped IP, or the input unchanged when either lookup misses. The table is static and shared by
 * all instances, so getNextHop sees mappings only after initConfig has run.
 */
package com.pelvanix.network.l3.forwarding;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.programs.cisco.IpMapping;
import com.pelvanix.programs.cisco.NextHopMapping;
import com.pelvanix.programs.cisco.NextHopMappings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class NextHopMappingService {

    private static final Logger logger = LoggerFactory.getLogger(NextHopMappingService.class);

    private static final String DEFAULT_NEXTHOP_MAPPING_LOCATION = "/nextHop-mapping.txt";

    public static Map<Integer, Map<String, String>> customerIdNextHopMappingMap = new HashMap<Integer, Map<String, String>>();

    public static NextHopMappings nextHopMappings;

    public static void initConfig() throws IOException {
        // Returns early once the mappings are set, so repeat calls do not re-read the file; if
        // parsing yielded null, the next call tries again.
        if (nextHopMappings != null) {
            return;
        }
        nextHopMappings = (NextHopMappings) CommonUtils.parse(new ClassPathResource(DEFAULT_NEXTHOP_MAPPING_LOCATION), NextHopMappings.newBuilder());
        if (nextHopMappings != null) {
            for (NextHopMapping nextHopMapping : nextHopMappings.getNextHopMappingList()) {
                int customerId = nextHopMapping.getCustomerId();
                Map<String, String> valueMap = customerIdNextHopMappingMap.get(customerId);
                // Several entries with the same customer id share one inner map, and a repeated
                // from-IP keeps the last to-IP read.
                if (valueMap == null) {
                    valueMap = new HashMap<String, String>();
                    customerIdNextHopMappingMap.put(customerId, valueMap);
                }
                for (IpMapping ipMapping : nextHopMapping.getIpMappingList()) {
                    String from = ipMapping.getFromIp();
                    String to = ipMapping.getToIp();
                    valueMap.put(from, to);
                }
            }
            logger.info("Successfully populated nextHop Mappings Map, # of customers {}", customerIdNextHopMappingMap.size());
        }
    }

    public String getNextHop(int customerId, String inputIp) {
        if (customerIdNextHopMappingMap.containsKey(customerId)) {
            Map<String, String> nextHopMap = customerIdNextHopMappingMap.get(customerId);
            String mappedIp = nextHopMap.get(inputIp);
            if (mappedIp != null) {
                logger.info("Mapping nextHop {} to configured nextHop {}", inputIp, mappedIp);
                return mappedIp;
            }
        }
        return inputIp;
    }
}
