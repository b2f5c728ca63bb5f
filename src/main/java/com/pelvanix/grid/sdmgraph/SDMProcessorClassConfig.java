package com.pelvanix.grid.sdmgraph;

import org.apache.commons.configuration2.Configuration;

/**
 * Configuration shared by all instances of one processor class: the class properties, e.g.
 * CONFIG_STORE_TYPE, METRIC_STORE_TYPE and BATCH_INTERVAL_IN_SECS.
 */
public class SDMProcessorClassConfig {

    private final String className;
    private final Configuration classProperties;

    public SDMProcessorClassConfig(String className, Configuration classProperties) {
        this.className = className;
        this.classProperties = classProperties;
    }

    public Configuration getClassProperties() {
        return classProperties;
    }

    @Override
    public String toString() {
        return "SDMProcessorClassConfig{className=" + className + "}";
    }
}
