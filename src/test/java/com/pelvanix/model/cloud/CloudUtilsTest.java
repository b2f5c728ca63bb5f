/*
 * Checks how CloudUtils looks up CPU count and memory for named cloud VM sizes, and how it parses
 * a JSON firewall into extended firewall objects with tags and rules.
 */
package com.pelvanix.model.cloud;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.common.KeyValue;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class CloudUtilsTest {

    private final CloudUtils utils = new CloudUtils();

    @Test
    public void vmSizes() {
        // Known size names map to fixed CPU and memory figures, and an unknown size such as
        // "custom" gives 0 CPUs rather than an error.
        assertEquals(4, utils.getCloudVMCpu("AZURE", "Standard_D4s_v3", 1));
        assertEquals(16.0, utils.getCloudVMMemory("AZURE", "Standard_D4s_v3", 1), 0.0);
        assertEquals(64.0, utils.getCloudVMMemory("AZURE", "Standard_E8ds_v4", 1), 0.0);
        assertEquals(0, utils.getCloudVMCpu("AZURE", "custom", 1));
    }

    @Test
    public void firewallReadFromJson() throws Exception {
        // The JSON uses list-style field names (tagsList, firewallRulesList,
        // sourceIpAddressesList). The priority is written as a string and is read back as the
        // string "100".
        CloudFirewallExtended fw = utils.getCloudFirewall("{\"id\":\"fw1\",\"tagsList\":[{\"key\":\"env\",\"value\":\"prod\"}],"
                + "\"firewallRulesList\":[{\"id\":\"r1\",\"sourceIpAddressesList\":[\"*\"],\"priority\":\"100\"}]}");
        // Turns the key/value tag entries into a map keyed by tag key, so "env" looks up "prod".
        Map<String, String> tags = utils.getMapfromProtoEntries(fw.getTagsList());
        assertEquals("prod", tags.get("env"));
        CloudFirewallRuleDataExtended rule = fw.getFirewallRulesList().iterator().next();
        assertEquals(Arrays.asList("*"), rule.getSourceIpAddressesList());
        assertEquals("100", rule.getPriority());
    }
}
