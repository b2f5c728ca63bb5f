/*
 * Holds a vendor name, model, version and serial number as four independent strings, each null
 * until its setter runs; no field is checked or derived from another.
 */
package com.pelvanix.model.core;

/**
 * A vendor info, as part of the model.
 */
public class VendorInfo {
    private String serial;
    private String model;
    private String vendor;
    private String version;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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
}
