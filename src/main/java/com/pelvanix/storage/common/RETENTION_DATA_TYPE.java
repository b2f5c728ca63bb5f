package com.pelvanix.storage.common;

/** Kinds of data kept for a retention period, with their default periods in days. */
public enum RETENTION_DATA_TYPE {
    CONFIGURATION(30),
    FLOW(30),
    METRIC(30),
    EVENT(30);

    private final int defaultDays;

    RETENTION_DATA_TYPE(int defaultDays) {
        this.defaultDays = defaultDays;
    }

    public int getDefaultDays() {
        return defaultDays;
    }

    /** @return the policy key of the kind's retention days, e.g. "configurationRetentionDays" */
    public String getPolicyKey() {
        return name().toLowerCase() + "RetentionDays";
    }
}
