/*
 * Adds an int core count to the inherited changed-property list; the count defaults to 0 and is
 * not checked.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: proxy cpu core change event.
 */
public class ProxyCpuCoreChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProxyCpuCoreChangeEvent";

    private int cpuCores;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }
}
