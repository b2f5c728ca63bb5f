/*
 * Tests PathUtils on routing entity lists and graph paths. It checks spotting a hybrid path that
 * crosses a tunnel of a given type and cutting out the router-to-router stretch around that
 * tunnel. It also checks joining per-key path lists across a link map, printing a path and reading
 * its end key back. The helpers build every key with customer id 1.
 */
package com.pelvanix.model.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.UnknownEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PathUtilsTest {

    /**
     * An UnknownEntity here serves only as a holder for a ModelKey of the given type.
     */
    private static IEntity entity(ObjectType type, long id) {
        UnknownEntity entity = new UnknownEntity();
        entity.setModelKey(ModelKey.create(1, type, id));
        return entity;
    }

    private static NumberedNetworkInterface nic(long id) {
        NumberedNetworkInterface nic = new NumberedNetworkInterface();
        nic.setModelKey(ModelKey.create(1, ObjectType.VNIC, id));
        return nic;
    }

    /**
     * Each string is parsed as a ModelKey and wrapped in a path node, in the given order.
     */
    private static Path path(String... keys) {
        Path path = new Path();
        for (String key : keys) {
            path.addPathNode(PathUtils.pathNode(ModelKey.create(key)));
        }
        return path;
    }

    @Test
    public void findsTheTunnelSegmentOfAHybridPath() {
        NumberedNetworkInterface src = nic(1);
        NumberedNetworkInterface dst = nic(2);
        // Runs nic, router, tunnel, L2 network, router, nic, copied into an ArrayList so the list
        // is mutable.
        List<IEntity> routing = new ArrayList<>(Arrays.asList(src, entity(ObjectType.LOGICAL_ROUTER, 3),
                entity(ObjectType.IPSEC_VPN_TUNNEL, 4), entity(ObjectType.NSXT_L2_NETWORK, 5),
                entity(ObjectType.LOGICAL_ROUTER, 6), dst));

        // The path counts as hybrid only for the tunnel type actually present in the list.
        assertTrue(PathUtils.isHybridPath(routing, src, dst, ObjectType.IPSEC_VPN_TUNNEL));
        assertFalse(PathUtils.isHybridPath(routing, src, dst, ObjectType.AWS_DX_TUNNEL));
        // The extracted stretch spans from the router before the tunnel to the router after it,
        // ids 3 to 6, and leaves out both nics.
        assertEquals(Arrays.asList(ModelKey.create("1:96:3"), ModelKey.create("1:" + ObjectType.IPSEC_VPN_TUNNEL_VALUE + ":4"),
                ModelKey.create("1:191:5"), ModelKey.create("1:96:6")),
                PathUtils.pathToModelKeys(PathUtils.getSourceRouterToDestRouterPathViaTunnel(routing)));
        // The stretch from the tunnel up to the first nic holds three path nodes.
        assertEquals(3, PathUtils.getAllEntitiesFromTunnelTillFirstNicOccurence(routing).getPathNodes().size());
    }

    @Test
    public void joinsPathsAcrossALinkPassingTheMeetingStepOnce() {
        ModelKey pnic = ModelKey.create("1:5:1");
        ModelKey veth = ModelKey.create("1:5:2");
        // The first map holds paths ending at pnic, the second links pnic to veth, and the third
        // holds paths from pnic on to the router. The joined result is keyed by veth.
        Map<ModelKey, List<Path>> joined = PathUtils.joinPaths(
                Collections.singletonMap(pnic, Collections.singletonList(path("1:18:9", "1:5:1"))),
                Collections.singletonMap(pnic, veth),
                Collections.singletonMap(veth, Collections.singletonList(path("1:5:1", "1:5:2", "1:96:3"))));

        assertEquals(1, joined.get(veth).size());
        Path result = joined.get(veth).get(0);
        // pnic 1:5:1 ends the first path and starts the second, yet it appears only once in the
        // joined path. The printed form is read back to get the end key.
        assertEquals("1:18:9 -> 1:5:1 -> 1:5:2 -> 1:96:3", PathUtils.printPath(result));
        assertEquals(ModelKey.create("1:96:3"), PathUtils.getEndNodeModelKey(PathUtils.printPath(result)));

        // The path node list is copied so that removeConsecutiveDuplicates can edit it in place,
        // collapsing the two adjacent 1:1:1 nodes into one.
        List<com.pelvanix.model.graph.PathComponent> nodes = new ArrayList<>(path("1:1:1", "1:1:1", "1:2:2").getPathNodes());
        ModelUtils.removeConsecutiveDuplicates(nodes);
        assertEquals(2, nodes.size());
    }
}
