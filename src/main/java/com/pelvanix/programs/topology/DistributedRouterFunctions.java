/*
 * Holds lookups shared by distributed router handling, built on an injected EntityUtils,
 * ModelGraph, PathFunctions and Logger; getConnectedVtepForDR walks the model graph from a
 * RouterInterface to a Vmknic on one host.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.graph.traversal.Compare;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;

import org.slf4j.Logger;

/**
 * contains common functions used by the functions required in the distributed router.
 */

public class DistributedRouterFunctions {
    private final Logger logger;
    private final EntityUtils entityUtils;
    private final ModelGraph modelGraph;

    private final PathFunctions pathFunctions;

    public DistributedRouterFunctions(EntityUtils entityUtils,
                                      ModelGraph modelGraph,
                                      PathFunctions pathFunctions,
                                      Logger logger) {
        this.entityUtils = entityUtils;
        this.modelGraph = modelGraph;
        this.pathFunctions = pathFunctions;
        this.logger = logger;
    }

    public Vmknic getConnectedVtepForDR(RouterInterface base, IHost host) {
        // The walk goes from the interface to its portgroup, then to its switches, keeping only
        // those whose host model key equals the given host's. From there it goes to their switch
        // ports with the UNDERLAY connection type, and finally to those ports' underlay vmknics.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(base.getModelKey().getKey())

                // from Interface to Portgroup
                .rel("distributedVirtualPortgroup")
                // from Portgroup to Dswitch
                .rel("deviceL2Switches")
                .filter("host.modelKey", Compare.EQUAL, host.getModelKey())

                // from switch to its underlay switch ports
                .rel("switchPortBases")
                .filter("connectionType", Compare.EQUAL, ISwitchPort.ConnectionType.UNDERLAY)

                .rel("underlayVmknic")
                .build();

        // Only the first result that entityUtils takes from the processor is returned, cast to
        // Vmknic.
        return (Vmknic) entityUtils.first(processor);
    }
}
