/*
 * Contract for strategies that turn a path endpoint and direction into a NetworkEndpoint,
 * optionally given an already-resolved parent endpoint.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.programs.topology.ComputeVMToVMTopology;

import javax.annotation.Nullable;

public interface IEndpointSelector {

    /**
     * @param parentNetworkEndPoint may be null
     */
    public NetworkEndpoint get(
            PathEndpointV2 pathEndpoint,
            ComputeVMToVMTopology.PathDirection dir,
            @Nullable NetworkEndpoint parentNetworkEndPoint)
            throws Exception;
}
