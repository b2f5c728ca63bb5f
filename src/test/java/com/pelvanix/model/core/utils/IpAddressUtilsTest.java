/*
 * Covers conversion between dotted and numeric addresses, subnet ranges and containment, and
 * classification of reserved blocks. It also covers parsing of comma-separated address lists,
 * merging of networks, and the MAC-address forms handled by ModelUtils.
 */
package com.pelvanix.model.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.denormalized.IPAddressType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class IpAddressUtilsTest {

    @Test
    public void convertsBetweenDottedAndNumericForms() {
        assertEquals(167772161L, IpAddressUtils.ipToLong("10.0.0.1"));
        assertEquals("255.255.255.255", IpAddressUtils.longToIp(4294967295L));
        assertEquals(-1, IpAddressUtils.ipToInt("255.255.255.255"));
        assertEquals("192.168.1.10", IpAddressUtils.intToIp(IpAddressUtils.ipToInt("192.168.1.10")));
    }

    @Test
    public void computesRangesAndContainment() {
        IpAddress subnet = IpAddress.create("10.1.2.77", 24);
        assertEquals(IPAddressType.SUBNET, subnet.getIpAddressType());
        assertEquals("10.1.2.0", subnet.getNetworkAddress());
        Pair<Long, Long> range = IpAddressUtils.getRange(subnet);
        assertEquals("10.1.2.0", IpAddressUtils.longToIp(range.getLeft()));
        assertEquals("10.1.2.255", IpAddressUtils.longToIp(range.getRight()));
        assertTrue(IpAddressUtils.isInRange("10.1.2.200", subnet));
        assertFalse(IpAddressUtils.isInRange("10.1.3.1", subnet));
        // A /25 inside the /24 is a child, but the /24 is not a child of the /25, so the child
        // goes first. A CIDR string with no prefix yields an ENDPOINT.
        assertTrue(IpAddressUtils.isChildSubnet(IpAddress.createFromCidr("10.1.2.128/25"), subnet));
        assertFalse(IpAddressUtils.isChildSubnet(subnet, IpAddress.createFromCidr("10.1.2.128/25")));
        assertEquals("10.1.2.0/24", IpAddress.getNetworkAddressCidr(subnet));
        assertEquals(IPAddressType.ENDPOINT, IpAddress.createFromCidr("10.1.2.3").getIpAddressType());
    }

    @Test
    public void classifiesReservedBlocks() throws Exception {
        assertTrue(IpAddressUtils.isNonInternetIPAddress("172.20.0.1"));
        assertTrue(IpAddressUtils.isInternetIPAddress("8.8.8.8"));
        assertTrue(IpAddressUtils.isMulticastIPAddress("239.1.1.1"));
        assertTrue(IpAddressUtils.isLinkLocal("169.254.3.4"));
        assertTrue(IpAddressUtils.isClassE("250.0.0.1"));
        assertTrue(IpAddressUtils.isDefaultIp("0.0.0.0/0"));
        assertEquals("24", IpAddressUtils.getPrefixLengthFromIpMask("10.0.0.1", "255.255.255.0"));
        assertFalse(IpAddressUtils.isValidAddress("10.0.0.1", "255.0.255.0"));
    }

    @Test
    public void parsesRawListsAndMergesNetworks() {
        Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges("10.0.0.1, 10.0.1.0/30 ,10.0.2.9-10.0.2.1, x");
        assertEquals(3, ranges.size());
        IpAddressRange[] r = ranges.toArray(new IpAddressRange[0]);
        assertEquals("10.0.1.3", IpAddressUtils.intToIp(r[1].getEnd()));
        assertEquals("10.0.2.1", IpAddressUtils.intToIp(r[2].getStart()));
        assertEquals(2, IpAddressUtils.parseNetworks("10.0.0.1,10.0.1.0/24").size());

        Set<IpAddress> networks = new LinkedHashSet<>();
        networks.add(IpAddress.createFromCidr("10.0.1.0/25"));
        networks.add(IpAddress.createFromCidr("10.0.0.0/16"));
        networks.add(IpAddress.createFromCidr("192.168.0.5/24"));
        Set<IpAddress> merged = IpAddressUtils.mergeRanges(networks);
        assertEquals(2, merged.size());
        assertTrue(merged.contains(IpAddress.create("192.168.0.0", 24)));
    }

    @Test
    public void writesMacAddressesInEveryForm() {
        // Six mixed-case octets pass and five fail. From either input form, getAlternateForms
        // gives the lower-case colon form at index 0 and the dotted three-group form at index 2.
        assertTrue(ModelUtils.isMacAddress("00:1A:2b:3c:4d:5e"));
        assertFalse(ModelUtils.isMacAddress("00:1A:2b:3c:4d"));
        assertEquals("001a.2b3c.4d5e", ModelUtils.getAlternateForms("00-1a-2b-3c-4d-5e").get(2));
        assertEquals("00:1a:2b:3c:4d:5e", ModelUtils.getAlternateForms("001a.2b3c.4d5e").get(0));
    }
}
