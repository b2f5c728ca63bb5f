/*
 * Problem event on BaseProblem that holds two references, a pool and a virtual server, each set on
 * its own and null until then.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: LB pool member down event.
 */
public class LBPoolMemberDownEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBPoolMemberDownEvent";

    /**
     * Nothing here ties the pool to the virtual server; they are two independent fields.
     */
    private Reference pool;
    private Reference virtualServer;

    public Reference getPool() {
        return pool;
    }

    public void setPool(Reference pool) {
        this.pool = pool;
    }

    public Reference getVirtualServer() {
        return virtualServer;
    }

    public void setVirtualServer(Reference virtualServer) {
        this.virtualServer = virtualServer;
    }
}
