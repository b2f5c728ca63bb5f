/*
 * Handles a layer 3 VM-to-VM request without running any traversal in call: it only sets the first
 * two objects of interest as the topology graph's ids and returns the TopologyBuilder it was
 * given.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.storage.session.IReadSession;

import java.util.Arrays;
import java.util.List;

/**
 * Sets the ids of the first two objects of interest on the graph builder.
 */
public class ComputeVMToVMLayer3Topology extends BaseComputeTopology {
    private ModelKey vm1Key;
    private ModelKey vm2Key;

    private ComputeRouteReachability routeReachability;

    public ComputeVMToVMLayer3Topology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession entitySource,
                                       TopologyBuilder topologyBuilder, Schema schema, ListeningExecutorService executor) {
        super(entitySource, topologyBuilder, schema, executor);

        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        // Exactly the keys at positions 0 and 1 are read; any further objects of interest are
        // ignored.
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 2, "at least 2 objects of interest are needed");

        List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        vm1Key = objs.get(0);
        vm2Key = objs.get(1);

        this.routeReachability = new ComputeRouteReachability (schema, entitySource);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        // The ids are set in order, vm1 first and then vm2.
        graphBuilder.setIds(Arrays.asList(new String[]{vm1Key.getKey(),vm2Key.getKey()}));
        return topologyBuilder;
    }
}
