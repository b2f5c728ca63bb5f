/*
 * Holds the creation time, file name and file size of one recorded backup, all kept as text, and
 * builds one from a RecordedBackups message through the static converter, copying each field only
 * when the message has it.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical recorded backup data as the programs store it in the config store.
 */
public class RecordedBackupData extends BaseDataEntity {
    private String creationTime;
    private String fileName;
    private String fileSize;

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /** @return the latest backup the manager recorded */
    public static RecordedBackupData protoToRecordedBackupData(com.pelvanix.model.core.RecordedBackups proto) {
        RecordedBackupData data = new RecordedBackupData();
        // Each field is read behind its has-check, so a field missing from the message stays null
        // here rather than taking the message's default value, and a caller can tell an unreported
        // field from an empty one.
        data.setCreationTime(proto.hasCreationTime() ? proto.getCreationTime() : null);
        data.setFileName(proto.hasFileName() ? proto.getFileName() : null);
        data.setFileSize(proto.hasFileSize() ? proto.getFileSize() : null);
        return data;
    }
}
