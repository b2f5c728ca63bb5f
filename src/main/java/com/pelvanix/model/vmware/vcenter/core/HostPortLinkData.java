package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical host port link data as the programs store it in the config store.
 */
public class HostPortLinkData extends BaseDataEntity {
    private String hostManagementIP;
    private String portKey;
    private Set<ModelKey> vnics = new HashSet<>();

    public String getHostManagementIP() {
        return hostManagementIP;
    }

    public void setHostManagementIP(String hostManagementIP) {
        this.hostManagementIP = hostManagementIP;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public Set<ModelKey> getVnics() {
        return vnics;
    }

    public void setVnics(Set<ModelKey> vnics) {
        this.vnics = vnics;
    }

    /** @return the guid of the link of a host port: the host's management IP and the port key */
    public static String getHostPorkLinkGuid(String hostManagementIp, String portKey) {
        return hostManagementIp + ":" + portKey;
    }
}
