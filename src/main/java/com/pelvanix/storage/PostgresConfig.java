package com.pelvanix.storage;

/**
 * Settings of the relational stores of the process; holds those of the column store too.
 */
public class PostgresConfig {

    private final CHConfig chCfg = new CHConfig();

    public CHConfig getChCfg() {
        return chCfg;
    }
}
