/*
 * Checks the address helpers in Util on fixed inputs: CIDR splitting and masking, MAC and
 * interface-name rewriting, and covering an address range with CIDR blocks.
 */
package com.pelvanix.model.veriflow.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    @Test
    public void prefixes() {
        assertArrayEquals(new String[] {"10.0.1.5", "255.255.255.0"}, Util.cidrPrefixToAddressAndMask("10.0.1.5/24"));
        assertEquals("10.0.1.0/24", Util.maskedPrefix("10.0.1.5/24"));
        // A bare address gets /32; /32 counts as an exact match and /24 does not.
        assertEquals("10.0.1.5/32", Util.normalizePrefix("10.0.1.5"));
        assertTrue(Util.prefixIsExactMatch("10.0.1.5/32"));
        assertFalse(Util.prefixIsExactMatch("10.0.1.0/24"));
        assertTrue(Util.isInSubnet("10.0.200.7", "10.0.0.0/16"));
        assertFalse(Util.isInSubnet("10.1.0.7", "10.0.0.0/16"));
    }

    @Test
    public void names() {
        assertEquals("aa:bb:cc:dd:ee:ff", Util.convertMacAddress("AABB.CCDD.EEFF"));
        assertTrue(Util.isPortChannel("ae0.100"));
        assertEquals("ae0", Util.subInterfaceToInterfaceName("ae0.100"));
    }

    @Test
    public void prefixesOfIpRange() {
        // The six addresses .0 to .5 split into the aligned block .0-.3 and the pair .4-.5. The
        // range .1 to .8 needs four blocks because neither end is aligned. The full range is a
        // single /0.
        assertEquals(java.util.Arrays.asList("10.0.0.0/30", "10.0.0.4/31"), Util.prefixListFromIpRange("10.0.0.0", "10.0.0.5"));
        assertEquals(java.util.Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/30", "10.0.0.8/32"),
                Util.prefixListFromIpRange("10.0.0.1", "10.0.0.8"));
        assertEquals(java.util.Collections.singletonList("0.0.0.0/0"), Util.prefixListFromIpRange("0.0.0.0", "255.255.255.255"));
    }
}
