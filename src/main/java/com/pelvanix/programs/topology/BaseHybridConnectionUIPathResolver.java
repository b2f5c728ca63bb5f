/*
 * Holds the caller-supplied concurrent map of colo router flags for hybrid-connection resolvers;
 * the constructor argument dummyColoHosts is stored as coloRouters without copying.
 */
package com.pelvanix.programs.topology;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseHybridConnectionUIPathResolver implements IHybridConnectionUIPathResolver {

    private final ConcurrentHashMap<String, Boolean> coloRouters;

    public BaseHybridConnectionUIPathResolver(ConcurrentHashMap<String, Boolean> dummyColoHosts) {
        this.coloRouters = dummyColoHosts;
    }

    public ConcurrentHashMap<String, Boolean> getColoRouters() {
        return coloRouters;
    }

}
