/*
 * Holds the properties of one installed VIB as a plain bean: each field has a getter and setter
 * that store and return the value as given, with no validation or conversion.
 */
package com.pelvanix.model.vmware;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical vib data as the programs store it in the config store.
 */
public class VIBData extends BaseDataEntity {
    private String acceptanceLevel;
    /**
     * Kept as the string it was set with; nothing here parses or checks the date format.
     */
    private String installedDate;
    /**
     * Points at the host by reference rather than holding the host object.
     */
    private Reference installedOnServer;
    /**
     * A Boolean wrapper, so null can mean the connection state was never set, unlike a primitive
     * that would read false.
     */
    private Boolean installedOnServerConnected;
    private String vendor;
    private String version;

    public String getAcceptanceLevel() {
        return acceptanceLevel;
    }

    public void setAcceptanceLevel(String acceptanceLevel) {
        this.acceptanceLevel = acceptanceLevel;
    }

    public String getInstalledDate() {
        return installedDate;
    }

    public void setInstalledDate(String installedDate) {
        this.installedDate = installedDate;
    }

    public Reference getInstalledOnServer() {
        return installedOnServer;
    }

    public void setInstalledOnServer(Reference installedOnServer) {
        this.installedOnServer = installedOnServer;
    }

    public Boolean getInstalledOnServerConnected() {
        return installedOnServerConnected;
    }

    public void setInstalledOnServerConnected(Boolean installedOnServerConnected) {
        this.installedOnServerConnected = installedOnServerConnected;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
