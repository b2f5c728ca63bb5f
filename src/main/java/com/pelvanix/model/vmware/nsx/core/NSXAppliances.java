/*
 * Gathers the appliance-level settings of an NSX manager in canonical form: backup state and
 * schedule, NTP and syslog servers, components, and the appliance's device and role. Each
 * configured flag sits beside the settings object it describes, and the two are set separately, so
 * a flag can be true while its object is null, or the reverse.
 * NSXComponentData.protoToNSXComponentData returns a Set of NSXComponentData that setNsxComponents
 * can take directly.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx appliances as the programs store it in the config store.
 */
public class NSXAppliances extends BaseDataEntity {
    /**
     * Defaults to false and is not derived from backupSettings or recordedBackup.
     */
    private boolean backupEnabled;
    private BackupSettingsData backupSettings;
    private Reference device;
    /**
     * The manager id as the caller gives it, stored without parsing.
     */
    private String managerId;
    private NextBackupScheduleData nextBackupSchedule;
    /**
     * Empty HashSet at start; a set passed to setNsxComponents, such as the LinkedHashSet from
     * protoToNSXComponentData, replaces it and keeps its own order.
     */
    private Set<NSXComponentData> nsxComponents = new HashSet<>();
    private NTPServerData ntpServer;
    private boolean ntpServerConfigured;
    private RecordedBackupData recordedBackup;
    /**
     * role holds a reference to the role object while roleType holds its ObjectType; they are set
     * independently and nothing here keeps them consistent.
     */
    private Reference role;
    private ObjectType roleType;
    private SysLogServerData syslogServer;
    /**
     * Defaults to false, independently of whether syslogServer is set.
     */
    private boolean syslogServerConfigured;

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public BackupSettingsData getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettingsData backupSettings) {
        this.backupSettings = backupSettings;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public NextBackupScheduleData getNextBackupSchedule() {
        return nextBackupSchedule;
    }

    public void setNextBackupSchedule(NextBackupScheduleData nextBackupSchedule) {
        this.nextBackupSchedule = nextBackupSchedule;
    }

    public Set<NSXComponentData> getNsxComponents() {
        return nsxComponents;
    }

    public void setNsxComponents(Set<NSXComponentData> nsxComponents) {
        this.nsxComponents = nsxComponents;
    }

    public NTPServerData getNtpServer() {
        return ntpServer;
    }

    public void setNtpServer(NTPServerData ntpServer) {
        this.ntpServer = ntpServer;
    }

    public boolean isNtpServerConfigured() {
        return ntpServerConfigured;
    }

    public void setNtpServerConfigured(boolean ntpServerConfigured) {
        this.ntpServerConfigured = ntpServerConfigured;
    }

    public RecordedBackupData getRecordedBackup() {
        return recordedBackup;
    }

    public void setRecordedBackup(RecordedBackupData recordedBackup) {
        this.recordedBackup = recordedBackup;
    }

    public Reference getRole() {
        return role;
    }

    public void setRole(Reference role) {
        this.role = role;
    }

    public ObjectType getRoleType() {
        return roleType;
    }

    public void setRoleType(ObjectType roleType) {
        this.roleType = roleType;
    }

    public SysLogServerData getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SysLogServerData syslogServer) {
        this.syslogServer = syslogServer;
    }

    public boolean isSyslogServerConfigured() {
        return syslogServerConfigured;
    }

    public void setSyslogServerConfigured(boolean syslogServerConfigured) {
        this.syslogServerConfigured = syslogServerConfigured;
    }
}
