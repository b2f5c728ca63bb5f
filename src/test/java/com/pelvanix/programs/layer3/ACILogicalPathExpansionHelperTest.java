/*
 * Checks that ACILogicalPathExpansionHelper leaves a path through an ACI-managed router unchanged
 * when the router's leafs cannot be found. The other paths in the list, and their order, are kept
 * as well.
 */
package com.pelvanix.programs.layer3;

import static com.pelvanix.model.core.utils.PathUtils.pathNode;
import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.ComputeVMToVMTopology.PathDirection;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Expansion of logical paths through ACI-managed routers into their leafs.
 */
public class ACILogicalPathExpansionHelperTest {

    /** A path through an ACI router whose leafs are not found is kept as it is beside another path. */
    @Test
    public void pathWhoseLeafsAreNotFoundIsKeptBesideTheOtherPaths() throws Exception {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        // The router's two interfaces form the ends of the path.
        ModelKey in = ModelKey.create(1, ObjectType.ROUTER_INTERFACE, 11L);
        ModelKey out = ModelKey.create(1, ObjectType.ROUTER_INTERFACE, 12L);
        LogicalRouter router = new LogicalRouter();
        // The router's manager is an ACI manager key.
        router.setManager(new Reference(ModelKey.create(1, ObjectType.ACI_MANAGER, 2L)));
        router.addRouterInterface(new Reference(in));
        router.addRouterInterface(new Reference(out));
        // Stored under an ACI router key at time 1000, so the read session at 2000 sees it.
        ConfigStoreUtils.store(ModelKey.create(1, ObjectType.ACI_ROUTER, 10L), store, router,
                BaseCoreEntity.PropertyName._canonical.name(), 1000, false, null);
        // no vnic or interface MAC around the router, so its leafs cannot be found
        Path throughAci = new Path();
        // The path runs from the in-interface through the router to the out-interface.
        Arrays.asList(in, router.getModelKey(), out).forEach(mk -> throughAci.addPathNode(pathNode(mk)));
        // A one-node VM path sits beside it, to show that other paths pass through as well.
        Path other = new Path();
        other.addPathNode(pathNode(ModelKey.create(1, ObjectType.VM, 20L)));

        // Forward expansion over both paths, reading the store as of time 2000.
        List<Path> paths = new ACILogicalPathExpansionHelper(SessionFactory.getInstance().getReadSession(store, 2000),
                null).expandPathsIfPossible(Arrays.asList(throughAci, other), null, PathDirection.FORWARD, null);

        // Both paths come back as given, in the same order.
        assertEquals(Arrays.asList(throughAci, other), paths);
    }
}
