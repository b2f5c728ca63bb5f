/*
 * RouteWrapper ranks the routes that match a destination by their netmask, and uses network plus
 * next hop as its identity.
 */
package com.pelvanix.network.l3.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.model.core.routing.Route;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import org.junit.Test;

public class RouteWrapperTest {

    /**
     * Builds a bare route with only network and next hop set.
     */
    private static Route route(String network, String nextHop) {
        Route r = new Route();
        r.setNetwork(network);
        r.setNextHop(nextHop);
        return r;
    }

    @Test
    public void longerPrefixGivesGreaterMatch() throws Exception {
        InetAddress dest = InetAddress.getByName("10.1.2.3");
        InetAddress wide = new RouteWrapper(route("10.0.0.0/8", "1.1.1.1")).longestPrefixMatch(dest);
        InetAddress narrow = new RouteWrapper(route("10.1.0.0/16", "1.1.1.2")).longestPrefixMatch(dest);
        assertEquals(InetAddress.getByName("255.0.0.0"), wide);
        assertEquals(InetAddress.getByName("255.255.0.0"), narrow);
        assertTrue(ByteUtils.compareByteBuffers(ByteBuffer.wrap(narrow.getAddress()), ByteBuffer.wrap(wide.getAddress())) > 0);
        assertNull(new RouteWrapper(route("10.2.0.0/16", "1.1.1.2")).longestPrefixMatch(dest));
    }

    @Test
    public void equalCostRoutesAreDifferentKeys() {
        // The same network and next hop are equal. A different next hop for the same network is a
        // separate key, so equal-cost routes are not merged.
        assertEquals(new RouteWrapper(route("10.1.0.0/16", "1.1.1.1")),
                new RouteWrapper(route("10.1.0.0/16", "1.1.1.1")));
        assertNotEquals(new RouteWrapper(route("10.1.0.0/16", "1.1.1.1")),
                new RouteWrapper(route("10.1.0.0/16", "1.1.1.2")));
    }
}
