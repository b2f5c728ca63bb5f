/*
 * Holds one syslog server setting (the server, port, protocol and level) and builds it from a
 * SysLogServer message through protoToSysLogServer, copying each field only when the message has
 * it.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical sys log server data as the programs store it in the config store.
 */
public class SysLogServerData extends BaseDataEntity {
    private String level;
    /**
     * A boxed Integer so that an unset port can stay null; a primitive int would turn a missing
     * port into 0.
     */
    private Integer port;
    private String protocol;
    private String syslogServer;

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

    /** @return the syslog server setting; no server when none is configured */
    public static SysLogServerData protoToSysLogServer(com.pelvanix.model.core.SysLogServer proto) {
        SysLogServerData data = new SysLogServerData();
        // The four fields are set independently of one another, so their order carries no meaning
        // and any subset of them may end up null.
        data.setSyslogServer(proto.hasSyslogServer() ? proto.getSyslogServer() : null);
        // The has-check leaves port null when the message carries none, so unboxing getPort()
        // later without a null check throws NullPointerException.
        data.setPort(proto.hasPort() ? proto.getPort() : null);
        data.setProtocol(proto.hasProtocol() ? proto.getProtocol() : null);
        data.setLevel(proto.hasLevel() ? proto.getLevel() : null);
        return data;
    }
}
