package com.pelvanix.grid.sdmgraph;

/**
 * Configuration of one processor instance of the graph.
 */
public class SDMProcessorConfig {

    private final String uid;

    /**
     * @param uid unique id of the processor instance, e.g. "DuplicateL3SwitchEventGenerationProgram_0"
     */
    public SDMProcessorConfig(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return "SDMProcessorConfig{uid=" + uid + "}";
    }
}
