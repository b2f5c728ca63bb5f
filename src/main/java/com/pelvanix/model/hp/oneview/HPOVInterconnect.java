/*
 * Carries an interconnect as read from JSON: identity strings and a list of its switch ports. Each
 * port is an HPOVSwitchPort that can name its interconnect and a neighbor. The class has no logic
 * beyond getters and setters.
 */
package com.pelvanix.model.hp.oneview;

import java.util.ArrayList;
import java.util.List;

/**
 * A HP (c7000, Virtual Connect, OneView) object as the collector sends it (read from JSON).
 */
public class HPOVInterconnect {
    private String hostname;
    private String manufacturer;
    private String model;
    /**
     * Name is kept apart from hostname; nothing here derives one from the other.
     */
    private String name;
    /**
     * Starts empty, so reading ports needs no null check unless setPorts has been given null.
     */
    private List<HPOVSwitchPort> ports = new ArrayList<>();
    private String serial;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<HPOVSwitchPort> getPorts() {
        return ports;
    }

    public void setPorts(List<HPOVSwitchPort> ports) {
        this.ports = ports;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
