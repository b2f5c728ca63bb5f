package com.pelvanix.storage;

/**
 * Settings of the column store (ClickHouse) the DPI rows go to: where it is, who logs in, the
 * connection timeouts (ms) and when a batch of rows is flushed (by row count or age in ms).
 * Read from system properties "clickhouse.*"; the defaults fit a local single-node store.
 */
public class CHConfig {

    private final String chHost = System.getProperty("clickhouse.host", "localhost");
    private final int port = Integer.getInteger("clickhouse.port", 8123);
    private final String dbName = System.getProperty("clickhouse.db", "default");
    private final String username = System.getProperty("clickhouse.user", "default");
    private final String password = System.getProperty("clickhouse.password", "");
    private final int keepAliveTimeout = Integer.getInteger("clickhouse.keepAliveTimeoutMs", 30_000);
    private final int connectionTimeout = Integer.getInteger("clickhouse.connectionTimeoutMs", 10_000);
    private final int socketTimeout = Integer.getInteger("clickhouse.socketTimeoutMs", 60_000);
    private final int dataTransferTimeout = Integer.getInteger("clickhouse.dataTransferTimeoutMs", 60_000);
    private final int batchInsertSizeLimit = Integer.getInteger("clickhouse.batchInsertSizeLimit", 10_000);
    private final int batchInsertTimeLimitMsecs = Integer.getInteger("clickhouse.batchInsertTimeLimitMs", 5_000);

    public String getChHost() {
        return chHost;
    }

    public int getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getDataTransferTimeout() {
        return dataTransferTimeout;
    }

    public int getBatchInsertSizeLimit() {
        return batchInsertSizeLimit;
    }

    public int getBatchInsertTimeLimitMsecs() {
        return batchInsertTimeLimitMsecs;
    }
}
