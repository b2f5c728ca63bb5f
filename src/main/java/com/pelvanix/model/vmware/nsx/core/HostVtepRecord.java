/*
 * Records the VTEP data gathered for one host, with flags telling whether the fetch ran, whether
 * it failed and whether the host was found. The flags are independent booleans that only their
 * setters change; nothing here ties them to each other or to vtepRecords.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical host vtep record as the programs store it in the config store.
 */
public class HostVtepRecord extends BaseDataEntity {
    private boolean dataError;
    private boolean dataFetched;
    private Reference host;
    private boolean hostFound;
    private String hostId;
    private IpAddress hostManagementIp;
    /**
     * Starts as an empty HashSet, so a host with no VTEPs gives an empty set rather than null,
     * unless setVtepRecords is passed null.
     */
    private Set<VtepRecord> vtepRecords = new HashSet<>();

    public boolean isDataError() {
        return dataError;
    }

    public void setDataError(boolean dataError) {
        this.dataError = dataError;
    }

    /**
     * Uses the get prefix rather than is, unlike the other flags; callers read it as
     * getDataFetched.
     */
    public boolean getDataFetched() {
        return dataFetched;
    }

    public void setDataFetched(boolean dataFetched) {
        this.dataFetched = dataFetched;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public boolean isHostFound() {
        return hostFound;
    }

    public void setHostFound(boolean hostFound) {
        this.hostFound = hostFound;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public Set<VtepRecord> getVtepRecords() {
        return vtepRecords;
    }

    public void setVtepRecords(Set<VtepRecord> vtepRecords) {
        this.vtepRecords = vtepRecords;
    }

    public IpAddress getHostManagementIp() {
        return hostManagementIp;
    }

    public void setHostManagementIp(IpAddress hostManagementIp) {
        this.hostManagementIp = hostManagementIp;
    }
}
