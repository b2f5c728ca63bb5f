/*
 * Holds one service port entry of a virtual server: a start port, an end port and an SSL flag. All
 * three fields are primitives, so an entry that was never filled in reads as port 0, end port 0
 * and SSL off.
 */
package com.pelvanix.model.core.nsxalb;

/**
 * A NSXALB service port info, as part of the model.
 */
public class NSXALBServicePortInfo {
    private int port;
    private int endPort;
    private boolean enableSSL;

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    public int getEndPort() {
        return endPort;
    }

    public void setEndPort(int endPort) {
        this.endPort = endPort;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
