/*
 * Holds one syslog server entry as a plain bean, not a BaseDataEntity, with getters and setters
 * only.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX syslog server object as the collector sends it, read from JSON.
 */
public class SyslogServer {
    /**
     * Every field is boxed or a reference, so each reads null when no value was read. isApiError
     * can therefore return null, not just true or false.
     */
    private Boolean apiError;
    private String level;
    private Integer port;
    private String protocol;
    private String syslogServer;

    public Boolean isApiError() {
        return apiError;
    }

    public void setApiError(Boolean apiError) {
        this.apiError = apiError;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }
}
