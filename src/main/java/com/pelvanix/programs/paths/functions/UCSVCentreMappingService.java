/*
 * Holds a per-customer table of customer id to UCS manager name to VC manager names, loaded from a
 * classpath resource. Each constructor calls init, which parses the resource into a
 * UCSVCentreMappings message with CommonUtils.parse and flattens its entries into ucsVCsMapping;
 * the lookup methods read only that map.
 */
package com.pelvanix.programs.paths.functions;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.programs.cisco.UCSVCentreMapping;
import com.pelvanix.programs.cisco.UCSVCentreMappings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class UCSVCentreMappingService {

    private static final Logger logger = LoggerFactory.getLogger(UCSVCentreMappingService.class);

    private static final String DEFAULT_UCS_VC_MAPPING_LOCATION = "/ucs-mapping.txt";

    /**
     * A later entry for the same customer and UCS manager replaces the earlier list in init.
     */
    public Map<Integer, Map<String, List<String>>> ucsVCsMapping = new HashMap<Integer, Map<String, List<String>>>();
    public UCSVCentreMappings ucsvCentreMappings;
    /**
     * Created eagerly at class load from the default resource location.
     */
    public static UCSVCentreMappingService instance = new UCSVCentreMappingService();

    private UCSVCentreMappingService() {
        init(DEFAULT_UCS_VC_MAPPING_LOCATION);
    }

    public UCSVCentreMappingService(String mappingFilePath) {
        init(mappingFilePath);
    }

    /**
     * Called only from the constructors, while ucsvCentreMappings is still null, so the guard does
     * not stop the first load. A parse error is logged and swallowed, leaving the map empty so
     * every customer reads as unmapped.
     */
    private void init(String mappingPath) {
        try {
            if (ucsvCentreMappings != null) {
                return;
            }

            this.ucsvCentreMappings = (UCSVCentreMappings)
                    CommonUtils.parse(new ClassPathResource(mappingPath),
                            UCSVCentreMappings.newBuilder());
            if (ucsvCentreMappings != null) {
                for (UCSVCentreMapping ucsvCentreMapping : ucsvCentreMappings.getUcsVCMappingList()) {
                    final Integer customerId = ucsvCentreMapping.getCustomerId();
                    final String ucsManager = ucsvCentreMapping.getUcsManager();
                    final List<String> vcManagers = ucsvCentreMapping.getVcManagerList();

                    Map<String, List<String>> valueMap = ucsVCsMapping.get(customerId);
                    if (valueMap == null) {
                        valueMap = new HashMap<>();
                        ucsVCsMapping.put(customerId, valueMap);
                    }
                    valueMap.put(ucsManager, vcManagers);
                }
                logger.info("Successfully populated ucsVCMappings Map, # of customers {}", ucsVCsMapping.size());
            }
        } catch (Exception e) {
            logger.error("Failed to create ucs vc mapping based on file " + mappingPath);
        }
    }

    /**
     * Returns null for an unknown customer or an unknown UCS manager, so callers must check, as
     * resolveDuplicateMacs does.
     */
    public List<String> getVCManagersForUCS(String ucsManager, final int customerId) {
        if (ucsVCsMapping == null) {
            logger.error("No mapping created");
            return null;
        }

        final Map<String, List<String>> customerMapping = ucsVCsMapping.get(customerId);
        if(customerMapping == null) {
            logger.error("UCS to VC Mapping does not exist for customer {}", customerId);
            return null;
        }

        return customerMapping.get(ucsManager);
    }

    /**
     * True even if this customer's inner map lacks the UCS manager later asked for.
     */
    public boolean isMappingDefinedForCustomer(final int customerId) {
        return ucsVCsMapping.containsKey(customerId);
    }

    /**
     * Prints two lookups against the shared instance for one customer id.
     */
    public static void main(String[] args) {
        UCSVCentreMappingService service = UCSVCentreMappingService.instance;
        List<String> vcmanagers = service.getVCManagersForUCS("10.9.249.30", 1005);
        List<String> vcmanagers2 = service.getVCManagersForUCS("10.124.124.30", 1005);
        System.out.println(vcmanagers);
        System.out.println(vcmanagers2);
    }
}
