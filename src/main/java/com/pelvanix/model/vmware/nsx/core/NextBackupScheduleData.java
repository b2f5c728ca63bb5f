package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical next backup schedule data as the programs store it in the config store.
 */
public class NextBackupScheduleData extends BaseDataEntity {
    private Long nextExecutionTime;

    public Long getNextExecutionTime() {
        return nextExecutionTime;
    }

    public void setNextExecutionTime(Long nextExecutionTime) {
        this.nextExecutionTime = nextExecutionTime;
    }
}
