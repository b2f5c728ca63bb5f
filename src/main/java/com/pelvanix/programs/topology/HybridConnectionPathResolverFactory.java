package com.pelvanix.programs.topology;

import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory to return a custom IHybridConnectionUIPathResolver which shall be used by
 * UIPathResolverFactory to resolve the hybrid connection section of a
 * UIPath
 */
public class HybridConnectionPathResolverFactory {
    private final ModelGraph modelGraph;
    /**
     * The same map instance is handed to every resolver built here.
     */
    private final ConcurrentHashMap<String, Boolean> coloRouters;

    public HybridConnectionPathResolverFactory(ModelGraph modelGraph, ConcurrentHashMap<String, Boolean> coloRouters) {
        this.modelGraph = modelGraph;
        this.coloRouters = coloRouters;
    }

    /**
     * Only paths whose DX tunnel passes the connection type check are supported. Any other path
     * throws IllegalArgumentException.
     */
    public final IHybridConnectionUIPathResolver getCrossConnectUIPathResolver(List<IEntity> fullRoutingPath ) {

        // dx specific path
        if ( isVmcDxBasedPath( fullRoutingPath, modelGraph ) ) {
            return new VmcAwsDxHybridConnectionUIPathResolver(modelGraph, coloRouters);
        }

        throw new IllegalArgumentException("Unknown cross connect path encountered");
    }

    /**
     * @param fullRoutingPath
     * @param modelGraph
     * @return true if the hybrid path contains a DX tunnel
     */
    private final boolean isVmcDxBasedPath(
            List<IEntity>fullRoutingPath,
            ModelGraph modelGraph){

        // -1 means the routing path holds no DX tunnel.
        int dxPathIndex = PathUtils.getDxTunnelIndexInRoutingPath(fullRoutingPath);
        if (dxPathIndex == -1)
            return false;

        // is the DX tunnel an AWS dx?
        AWSDxTunnel dxTunnel = (AWSDxTunnel)fullRoutingPath.get(dxPathIndex);
        // The entry at that index is cast to AWSDxTunnel. Only the object type of its DX
        // connection decides the result.
        return (dxTunnel.getDxConnection().getModelKey().getObjectType() == ObjectType.VMC_AWS_DX_CONNECTION_VALUE);
    }

}
