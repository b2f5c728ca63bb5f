package com.pelvanix.model.core;

import java.util.Collection;

/**
 * What a i host offers.
 */
public interface IHost extends IEntity {
    Reference getCluster();

    Collection<? extends Reference> getVirtualMachines();

    /**
     * @return true when the host can run workloads: connected and not in maintenance mode
     */
    boolean available();
}
