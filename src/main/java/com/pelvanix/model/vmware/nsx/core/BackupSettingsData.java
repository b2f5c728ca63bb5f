package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class BackupSettingsData extends BaseDataEntity {
    private boolean backupExclusion;
    private boolean backupMetaData;

    public boolean getBackupExclusion() {
        return backupExclusion;
    }

    public void setBackupExclusion(boolean backupExclusion) {
        this.backupExclusion = backupExclusion;
    }

    public boolean getBackupMetaData() {
        return backupMetaData;
    }

    public void setBackupMetaData(boolean backupMetaData) {
        this.backupMetaData = backupMetaData;
    }
}
