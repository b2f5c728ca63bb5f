/*
 * Holds the state of one HSRP group as read from JSON: its id, priority, active and standby
 * routers, state, type, and virtual IP and MAC address. HsrpEntry finds a group by comparing
 * String.valueOf of the requested group number with id. So id must be the plain decimal form:
 * group 10 matches "10" but not "010".
 */
package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.veriflow.core.enums.HsrpGroupType;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class HsrpGroupEntry {
    /**
     * Kept apart from state, and nothing here derives one from the other, so the two are set
     * independently.
     */
    private boolean active;
    private String activeRouter;
    private String id;
    /**
     * Held as text as read and not parsed here.
     */
    private String priority;
    private String standbyRouter;
    private String state;
    private HsrpGroupType type;
    private String virtualIpAddress;
    private String virtualMacAddress;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getActiveRouter() {
        return activeRouter;
    }

    public void setActiveRouter(String activeRouter) {
        this.activeRouter = activeRouter;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStandbyRouter() {
        return standbyRouter;
    }

    public void setStandbyRouter(String standbyRouter) {
        this.standbyRouter = standbyRouter;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public HsrpGroupType getType() {
        return type;
    }

    public void setType(HsrpGroupType type) {
        this.type = type;
    }

    public String getVirtualIpAddress() {
        return virtualIpAddress;
    }

    public void setVirtualIpAddress(String virtualIpAddress) {
        this.virtualIpAddress = virtualIpAddress;
    }

    public String getVirtualMacAddress() {
        return virtualMacAddress;
    }

    public void setVirtualMacAddress(String virtualMacAddress) {
        this.virtualMacAddress = virtualMacAddress;
    }
}
