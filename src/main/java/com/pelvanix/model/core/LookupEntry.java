/*
 * Holds one lookup entry: a connection id string, a flow-context reference, an IP address and a
 * type tag, all plain fields that stay null until their setters run.
 */
package com.pelvanix.model.core;

/**
 * A lookup entry, as part of the model.
 */
public class LookupEntry {
    private String connectionId;
    private Reference flowContext;
    private IpAddress ipAddress;
    private Type type;

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public Reference getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(Reference flowContext) {
        this.flowContext = flowContext;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Tags a lookup entry can carry; OTHER is the catch-all value, while a null type means setType
     * was never called.
     */
    public enum Type {
        AWS,
        AZURE,
        NSXT,
        NSXV,
        VMC,
        NSXT_FED,
        NSXT_MANAGER,
        VELOCLOUD,
        HCX,
        OTHER;

    }
}
