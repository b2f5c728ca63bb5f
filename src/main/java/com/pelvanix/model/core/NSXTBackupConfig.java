package com.pelvanix.model.core;

/**
 * A NSXT backup config, as part of the model.
 */
public class NSXTBackupConfig {
    private String backUpEnabled;

    public String getBackUpEnabled() {
        return backUpEnabled;
    }

    public void setBackUpEnabled(String backUpEnabled) {
        this.backUpEnabled = backUpEnabled;
    }
}
