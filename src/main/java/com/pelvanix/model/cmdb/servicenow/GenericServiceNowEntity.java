package com.pelvanix.model.cmdb.servicenow;

/**
 * A CMDB (ServiceNow) object as the collector sends it (read from JSON).
 */
public class GenericServiceNowEntity {
    private String data;
    private String managerId;
    private String name;
    private String sysClassName;
    private String vendorId;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSysClassName() {
        return sysClassName;
    }

    public void setSysClassName(String sysClassName) {
        this.sysClassName = sysClassName;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
