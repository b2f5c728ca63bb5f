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

    /** @return the NTP server setting; no server when none is configured */
    public static NTPServerData protoToNTPServer(com.pelvanix.model.core.NtpServer proto) {
        NTPServerData data = new NTPServerData();
        data.setNtpServer(proto.hasNtpServer() ? proto.getNtpServer() : null);
        return data;
    }
}
