/*
 * Holds one service reference as a mutable bean on top of BaseDataEntity, with plain getters and
 * setters and no logic.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical service reference as the programs store it in the config store.
 */
public class ServiceReference extends BaseDataEntity {
    /**
     * Ports and protocol are kept as strings exactly as set, with no parsing or range check, so
     * the type allows any text where a port number is expected.
     */
    private String destinationPort;
    /**
     * A primitive, so it reads false until setIsValid(true) is called.
     */
    private boolean isValid;
    private String protocol;
    private String protocolName;
    private String sourcePort;
    /**
     * type and value form a plain pair of strings, and nothing here checks one against the other.
     */
    private String type;
    private String value;

    public String getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(String destinationPort) {
        this.destinationPort = destinationPort;
    }

    public boolean isIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(String sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
