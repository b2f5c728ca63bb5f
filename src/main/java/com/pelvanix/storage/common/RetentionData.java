package com.pelvanix.storage.common;

/** How long a customer's data of one kind is kept. */
public class RetentionData {
    public final RETENTION_DATA_TYPE type;
    public final int retentionDays;

    public RetentionData(RETENTION_DATA_TYPE type, int retentionDays) {
        this.type = type;
        this.retentionDays = retentionDays;
    }
}
