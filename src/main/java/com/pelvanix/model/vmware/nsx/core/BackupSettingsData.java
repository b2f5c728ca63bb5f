/*
 * Holds a manager's backup settings, an exclusion list and a transfer protocol, each in its own
 * nested holder, and builds them from a BackupSettings message with protoToBackupSettingsData.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical backup settings data as the programs store it in the config store.
 */
public class BackupSettingsData extends BaseDataEntity {
    /**
     * protoToBackupSettingsData always fills both holders, while the default constructor leaves
     * them null.
     */
    private BackupExclusion backupExclusion;
    private BackupMetaData backupMetaData;

    public BackupExclusion getBackupExclusion() {
        return backupExclusion;
    }

    public void setBackupExclusion(BackupExclusion backupExclusion) {
        this.backupExclusion = backupExclusion;
    }

    public BackupMetaData getBackupMetaData() {
        return backupMetaData;
    }

    public void setBackupMetaData(BackupMetaData backupMetaData) {
        this.backupMetaData = backupMetaData;
    }

    public static class BackupExclusion {
        private List<String> exclusions = new ArrayList<>();

        public List<String> getExclusions() {
            return exclusions;
        }

        public void setExclusions(List<String> exclusions) {
            this.exclusions = exclusions;
        }
    }

    public static class BackupMetaData {
        private String transferProtocol;

        public String getTransferProtocol() {
            return transferProtocol;
        }

        public void setTransferProtocol(String transferProtocol) {
            this.transferProtocol = transferProtocol;
        }
    }

    /** @return the backup settings the manager reports */
    public static BackupSettingsData protoToBackupSettingsData(com.pelvanix.model.core.BackupSettings proto) {
        BackupSettingsData data = new BackupSettingsData();
        BackupExclusion exclusion = new BackupExclusion();
        // Copies the message's exclusions into a new ArrayList, so the result can be changed
        // without touching the message; an empty list stays empty, and a null proto throws
        // NullPointerException here.
        exclusion.setExclusions(new ArrayList<>(proto.getExclusionsList()));
        data.setBackupExclusion(exclusion);
        BackupMetaData metaData = new BackupMetaData();
        // An unset protocol becomes null rather than the getter's value, e.g. no protocol and
        // exclusions a, b give transferProtocol null and exclusions [a, b].
        metaData.setTransferProtocol(proto.hasTransferProtocol() ? proto.getTransferProtocol() : null);
        data.setBackupMetaData(metaData);
        return data;
    }
}
