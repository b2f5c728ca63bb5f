/*
 * Adds an int core count to the inherited list of changed properties; the count defaults to 0 and
 * is not checked.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: platform cpu core change event.
 */
public class PlatformCpuCoreChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PlatformCpuCoreChangeEvent";

    private int cpuCores;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }
}
