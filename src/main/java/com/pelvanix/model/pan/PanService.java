/*
 * Plain mutable holder for one service entry as mapped from JSON: a name, entity id, description,
 * protocol, source and destination port, and a reference to its device group. Every field starts
 * null and each setter stores its value as given with no checks, so absent JSON keys stay null.
 */
package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanService {
    private String description;
    /**
     * Ports are kept as strings and never parsed here, so whatever text the JSON carries reaches
     * readers unchanged; any parsing is up to callers.
     */
    private String destinationPort;
    private PanReference deviceGroup;
    private String entityId;
    private String name;
    private String protocol;
    private String sourcePort;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(String destinationPort) {
        this.destinationPort = destinationPort;
    }

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(String sourcePort) {
        this.sourcePort = sourcePort;
    }
}
