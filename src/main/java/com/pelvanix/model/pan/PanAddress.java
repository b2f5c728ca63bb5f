/*
 * A mutable holder for one address entry: plain getters and setters over string fields and a
 * device-group reference, with no checks or derived values. Instances sit in the address list of
 * PanAddressbase, which PanAddressbaseEntity wraps together with an entity id and a manager id, so
 * this class's own entityId sits beside the wrapper's.
 */
package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanAddress {
    private String description;
    /**
     * A PanReference carrying entityId, name and type, not the device group object itself; it
     * stays null until a setter assigns it.
     */
    private PanReference deviceGroup;
    private String entityId;
    private String fqdn;
    private String ipNetmask;
    private String ipRange;
    private String name;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpNetmask() {
        return ipNetmask;
    }

    public void setIpNetmask(String ipNetmask) {
        this.ipNetmask = ipNetmask;
    }

    public String getIpRange() {
        return ipRange;
    }

    public void setIpRange(String ipRange) {
        this.ipRange = ipRange;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
