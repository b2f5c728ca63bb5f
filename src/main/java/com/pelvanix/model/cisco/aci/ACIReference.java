/*
 * Holds a link to another object by its id, manager id, name and a type string. Many classes here
 * store related objects as these values instead of embedding them. It repeats ACIBase's three
 * fields without extending it.
 */
package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIReference {
    private String id;
    private String managerId;
    private String name;
    private String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
