package com.pelvanix.programs.topology;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * The UI path of a routing path through a Velocloud edge.
 */
public class VelocloudUIPathResolverTest {

    private static <T extends IEntity> T entity(T entity, ObjectType type, long id) {
        entity.setModelKey(ModelKey.create(1, type, id));
        return entity;
    }

    /**
     * An edge's L2 reached from a virtual router and left again through the edge's segment is
     * dropped beside the virtual router only: where the path leaves it, it shows as its host port.
     */
    @Test
    public void l2TwiceInThePathIsDroppedOnlyBesideTheVirtualRouter() {
        RouterInterface edgeNic = entity(new RouterInterface(), ObjectType.ROUTER_INTERFACE, 3);
        edgeNic.setRouterDevice(new Reference(ModelKey.create(1, ObjectType.VELOCLOUD_EDGE, 9)));
        IEntity l2 = entity(new Layer2Network(), ObjectType.VELOCLOUD_L2_NETWORK, 2);
        List<IEntity> path = Arrays.asList(entity(new RouterInterface(), ObjectType.VIRTUAL_ROUTER_PORT, 1), l2,
                edgeNic, entity(new VeloCloudLogicalRouter(), ObjectType.VELOCLOUD_LOGICAL_ROUTER, 4), l2,
                entity(new RouterInterface(), ObjectType.PHYSICAL_ROUTER_INTERFACE, 5));
        List<Integer> types = new ArrayList<>();
        for (PathComponent node : new VelocloudUIPathResolver(path, new ConcurrentHashMap<>()).handleIpToIpPath()
                .getPathNodes()) {
            types.add(ModelKey.create(((PathNode) node).getNode().getId()).getObjectType());
        }
        assertEquals(Arrays.asList(ObjectType.VIRTUAL_ROUTER_PORT_VALUE, ObjectType.HOST_LOGICAL_PORT_VALUE,
                ObjectType.PHYSICAL_ROUTER_INTERFACE_VALUE), types);
    }
}
