/*
 * A mutable holder for one network interface's reported state, with link properties kept as
 * strings and three outgoing links held as PanReference values. PanInterfaceEntity wraps one
 * instance with an entity id and a manager id. Unlike PanInterfaceSwitchPort, this class has no
 * entityId field of its own.
 */
package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanInterface {
    /**
     * Duplex, speed, state and tag are free strings that are never parsed or validated, so null or
     * any text is accepted.
     */
    private String duplex;
    /**
     * One string, not split into address and prefix.
     */
    private String ipCidr;
    /**
     * Logical device, zone and virtual router are PanReference values carrying entityId, name and
     * type, and each stays null until set.
     */
    private PanReference logicalDevice;
    private String mac;
    private String name;
    private PanReference panZone;
    private String speed;
    private String state;
    private String tag;
    private PanReference virtualRouter;

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getIpCidr() {
        return ipCidr;
    }

    public void setIpCidr(String ipCidr) {
        this.ipCidr = ipCidr;
    }

    public PanReference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(PanReference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PanReference getPanZone() {
        return panZone;
    }

    public void setPanZone(PanReference panZone) {
        this.panZone = panZone;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public PanReference getVirtualRouter() {
        return virtualRouter;
    }

    public void setVirtualRouter(PanReference virtualRouter) {
        this.virtualRouter = virtualRouter;
    }
}
