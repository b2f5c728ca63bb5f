/*
 * Round trips and name parsing in VMwareModelUtils, plus an IPv6 neighbor address carried through
 * an NSX-T guid.
 */
package com.pelvanix.model.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;

import org.junit.Test;

public class VMwareModelUtilsTest {

    @Test
    public void guidGivesBackManagerAndVendorId() {
        // The vendor id holds a colon and still comes back whole from the guid, as does the
        // manager id.
        String guid = VMwareModelUtils.getObjectGuid("dvportgroup-12:34", "vc1.example.com");
        assertEquals("vc1.example.com", VMwareModelUtils.getManagerIdFromObjectGuid(guid));
        assertEquals("dvportgroup-12:34", VMwareModelUtils.getVendorIdFromObjectGuid(guid));
    }

    @Test
    public void virtualWirePortgroupNameIsParsed() {
        // The VXLAN id 5003 follows "sid-", the logical switch name is whatever follows that id,
        // and the moref is the "virtualwire-7" part.
        String name = "vxw-dvs-35-virtualwire-7-sid-5003-web-tier";
        assertTrue(VMwareModelUtils.isVirtualWire(name));
        assertEquals(5003, VMwareModelUtils.extractVxLanId(name));
        assertEquals("web-tier", VMwareModelUtils.extractLogicalSwitchName(name));
        assertEquals("virtualwire-7", VMwareModelUtils.extractVirtualWireMoref(name));
        // A plain port group name is not a virtual wire.
        assertFalse(VMwareModelUtils.isVirtualWire("VM Network"));
        assertTrue(VMwareModelUtils.isVTEP("vxw-vmknicPg-dvs-35-0-a1b2"));
        assertTrue(VMwareModelUtils.isUniversalWireMoRef("universalwire-3"));
    }

    @Test
    public void edgeAssistIdIsDecimal() {
        // 0x1388 is 1*4096 + 3*256 + 8*16 + 8 = 5000.
        assertEquals("5000", VMwareModelUtils.getDecimalEdgeAssistId("0x1388"));
    }

    @Test
    public void bgpNeighborIpComesBackFromItsGuid() {
        // The neighbor IP is IPv6, so it carries colons, and it still comes back whole from the
        // guid.
        String guid = NSXTGuidCreator.createGuid(ObjectType.BGP_NEIGHBOR, "fd00::1", "65001");
        assertEquals("fd00::1", NSXTGuidCreator.getBGPNeighborIpFromGuid(guid));
    }
}
