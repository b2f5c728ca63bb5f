package com.pelvanix.model.vmware.nsx.core.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.model.core.Reference;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NSXManagerGroupInfoHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return the universal firewall rules of a manager group, by rule index, read from the JSON
     *         the group info keeps them in; empty for null or empty text
     */
    public static Map<Integer, Reference> convertFirewallRuleSetToMap(String ruleSet) {
        if (ruleSet == null || ruleSet.isEmpty()) {
            return new HashMap<>();
        }
        try {
            return MAPPER.readValue(ruleSet, new TypeReference<Map<Integer, Reference>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a firewall rule set: " + ruleSet, e);
        }
    }

    /** @return the JSON the group info keeps its universal firewall rules in */
    public static String convertFirewallRuleMapToSet(Map<Integer, Reference> rules) {
        try {
            return MAPPER.writeValueAsString(rules);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write firewall rules", e);
        }
    }
}
