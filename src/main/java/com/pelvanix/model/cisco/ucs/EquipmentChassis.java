/*
 * Records one chassis by dn, model, serial and vendor, all as text, through plain getter and
 * setter pairs with no validation.
 */
package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EquipmentChassis {
    /**
     * Nothing here enforces a value; each field is null until its setter runs.
     */
    private String dn;
    private String model;
    private String serial;
    private String vendor;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
