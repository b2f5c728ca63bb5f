package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical ntp server data as the programs store it in the config store.
 */
public class NTPServerData extends BaseDataEntity {
    private String ntpServer;

    public String getNtpServer() {
        return ntpServer;
    }

    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }
}
