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

    /** @return the next scheduled backup; no execution time when none is scheduled */
    public static NextBackupScheduleData protoToNextBackupScheduleData(com.pelvanix.model.core.NextBackupSchedule proto) {
        NextBackupScheduleData data = new NextBackupScheduleData();
        data.setNextExecutionTime(proto.hasNextExecutionTime() ? proto.getNextExecutionTime() : null);
        return data;
    }
}
