package com.pelvanix.storage.common;

import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.PostgresConfig;

/**
 * Loads the storage settings of the process from system properties: "es.indexer.threads" (default:
 * one per processor) and "zookeeper.connect" (default "localhost:2181").
 */
public class ConfigurationLoader {

    public ESIndexerConfig getESConfig() {
        int threads = Integer.getInteger("es.indexer.threads", Runtime.getRuntime().availableProcessors());
        return new ESIndexerConfig(threads, System.getProperty("zookeeper.connect", "localhost:2181"));
    }

    /** @return the relational store settings, the column store's (system properties "clickhouse.*") among them */
    public PostgresConfig getPostgresConfig() {
        return new PostgresConfig();
    }
}
