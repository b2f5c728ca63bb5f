package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIBase {
    private String id;
    private String managerId;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
