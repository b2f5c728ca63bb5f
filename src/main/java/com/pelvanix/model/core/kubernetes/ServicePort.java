/*
 * One port entry of a Kubernetes service, held in the port set of KubernetesService.
 */
package com.pelvanix.model.core.kubernetes;

/**
 * A service port, as part of the model.
 */
public class ServicePort {
    private String name;
    private int port;
    private String protocol;
    /**
     * An int field reads 0 until set, so a port with no node port reports 0 here.
     */
    private int nodePort;
    /**
     * Kept as a String while port and nodePort are ints, so it can hold a name as well as a
     * number.
     */
    private String targetPort;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getNodePort() {
        return nodePort;
    }

    public void setNodePort(int nodePort) {
        this.nodePort = nodePort;
    }

    public String getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(String targetPort) {
        this.targetPort = targetPort;
    }
}
