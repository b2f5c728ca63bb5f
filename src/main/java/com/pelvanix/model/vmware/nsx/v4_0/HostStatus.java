/*
 * Status of one host, held as a generation number plus a host id, a host name and a status string,
 * all stored and returned unchanged.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX host status object as the collector sends it, read from JSON.
 */
public class HostStatus {
    /**
     * Boxed, so it is null when absent; comparing two generation numbers needs a null check before
     * unboxing.
     */
    private Integer generationNumber;
    private String hostId;
    private String hostName;
    private String status;

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
