/*
 * Holds four int settings for API access: a global concurrency limit, a connection timeout, and a
 * per-client rate limit and concurrency limit. It is a plain bean with one getter and setter per
 * field. A field never set reads as 0, and the setters store any value, negative included, without
 * checks.
 */
package com.pelvanix.model.core;

/**
 * A api service config, as part of the model.
 */
public class ApiServiceConfig {
    private int globalApiConcurrencyLimit;
    /**
     * The timeout is stored exactly as set; nothing in this class applies or converts a unit.
     */
    private int connectionTimeout;
    private int clientApiRateLimit;
    private int clientApiConcurrencyLimit;

    public int getClientApiConcurrencyLimit() {
        return clientApiConcurrencyLimit;
    }

    public void setClientApiConcurrencyLimit(int clientApiConcurrencyLimit) {
        this.clientApiConcurrencyLimit = clientApiConcurrencyLimit;
    }

    public int getClientApiRateLimit() {
        return clientApiRateLimit;
    }

    public void setClientApiRateLimit(int clientApiRateLimit) {
        this.clientApiRateLimit = clientApiRateLimit;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getGlobalApiConcurrencyLimit() {
        return globalApiConcurrencyLimit;
    }

    public void setGlobalApiConcurrencyLimit(int globalApiConcurrencyLimit) {
        this.globalApiConcurrencyLimit = globalApiConcurrencyLimit;
    }
}
