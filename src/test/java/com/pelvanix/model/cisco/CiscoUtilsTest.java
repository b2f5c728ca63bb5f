/*
 * Exercises the static port-name, VLAN-list, neighbor-record and extender-port helpers of
 * CiscoUtils with fixed strings and checks the exact values they return.
 */
package com.pelvanix.model.cisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.Vlan;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class CiscoUtilsTest {

    @Test
    public void portNames() {
        // Full interface names come back abbreviated, as GigabitEthernet1/0/1 gives Gi1/0/1, while
        // a name like mgmt0 gives null rather than passing through unchanged.
        assertEquals("Gi1/0/1", CiscoUtils.getCiscoCatalystPortEntityId("GigabitEthernet1/0/1"));
        assertNull(CiscoUtils.getCiscoCatalystPortEntityId("mgmt0"));
        assertEquals("10", CiscoUtils.stripCiscoPortChannelPortPrefix("port-channel10"));
        // A range such as Eth1/1-2 expands to one key per port in input order. The port-channel
        // entry Po3 is left out of getPortKeys and is the only key getPortChannelKeys returns.
        assertEquals(new LinkedHashSet<>(Arrays.asList("Eth1/1", "Eth1/2")), CiscoUtils.getPortKeys("Eth1/1-2, Po3"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("Po3")), CiscoUtils.getPortChannelKeys("Eth1/1-2, Po3"));
        assertEquals("Te 0/1", CiscoUtils.getForce10PortEntityId("TenGigabitEthernet 0/1"));
        // With depth 2 the last two path segments, blade-2 and adaptor-1, are dropped, leaving
        // sys/chassis-1.
        assertEquals("sys/chassis-1", CiscoUtils.getUCSAncestorDn("sys/chassis-1/blade-2/adaptor-1", 2));
    }

    @Test
    public void vlans() {
        // "1-5,10" becomes two Vlan entries, 1 to 5 and one ending at 10, while the non-numeric
        // list "none" yields an empty list rather than an error.
        List<Vlan> vlans = CiscoUtils.getVlans("1-5,10");
        assertEquals(2, vlans.size());
        assertEquals(1, vlans.get(0).getStart());
        assertEquals(5, vlans.get(0).getEnd());
        assertEquals(10, vlans.get(1).getEnd());
        assertTrue(CiscoUtils.getVlans("none").isEmpty());
    }

    @Test
    public void cdpNeighbors() {
        // Two records separated by dashed lines, and the second has no Platform line, yet both are
        // parsed. Port ids come back short: GigabitEthernet1/0/1 becomes Gi1/0/1 and Ethernet1/49
        // becomes Eth1/49.
        String content = "-------------------------\nDevice ID: sw2.example\nPlatform: cisco WS-C3850\n"
                + "Interface: GigabitEthernet1/0/1,  Port ID (outgoing port): GigabitEthernet0/48\n"
                + "-------------------------\nDevice ID: sw3\n"
                + "Interface: TenGigabitEthernet1/1/1,  Port ID (outgoing port): Ethernet1/49\n";
        List<DeviceNeighborInfo> neighbors = CiscoUtils.processCdpNeighbors(content);
        assertEquals(2, neighbors.size());
        assertEquals("sw2.example", neighbors.get(0).getDeviceId());
        assertEquals("Gi1/0/1", neighbors.get(0).getLocalPortId());
        assertEquals("Eth1/49", neighbors.get(1).getNeighborPortId());
    }

    @Test
    public void fexPorts() {
        // Ethernet101/1/3 counts as an extender port, while the two-level Ethernet1/3 and the
        // three-level Ethernet1/1/3 do not, so the number of segments alone does not decide it.
        assertTrue(CiscoUtils.portBelongsToFex("Ethernet101/1/3"));
        assertTrue(!CiscoUtils.portBelongsToFex("Ethernet1/3"));
        assertTrue(!CiscoUtils.portBelongsToFex("Ethernet1/1/3"));
    }
}
