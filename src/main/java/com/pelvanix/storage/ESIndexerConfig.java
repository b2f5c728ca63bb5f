package com.pelvanix.storage;

/**
 * Settings of the search indexer: its thread count and the coordination service its processes
 * share locks through.
 */
public class ESIndexerConfig {

    private final int indexerThreads;
    private final String zookeeperConnectionString;

    public ESIndexerConfig(int indexerThreads, String zookeeperConnectionString) {
        this.indexerThreads = indexerThreads;
        this.zookeeperConnectionString = zookeeperConnectionString;
    }

    public int getIndexerThreads() {
        return indexerThreads;
    }

    public String getZookeeperConnectionString() {
        return zookeeperConnectionString;
    }
}
