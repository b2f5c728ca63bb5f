/*
 * Holds one interface's OSPF settings as a plain bean: each field is read and written only through
 * its own getter and setter, with no checks or derived values. The Integer settings stay null
 * until set, so an unset area, cost, priority or timer can be told apart from 0, while mtuIgnore
 * is a primitive and reads false until set.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.Reference;

/**
 * A ospf interface, as part of the model.
 */
public class OspfInterface {
    private Integer areaId;
    private boolean mtuIgnore;
    /**
     * Points at the interface's vnic through a Reference rather than holding that object.
     */
    private Reference vnic;
    private Integer helloInterval;
    private Integer cost;
    private Integer priority;
    private Integer deadInterval;

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public boolean isMtuIgnore() {
        return mtuIgnore;
    }

    public void setMtuIgnore(boolean mtuIgnore) {
        this.mtuIgnore = mtuIgnore;
    }

    public Reference getVnic() {
        return vnic;
    }

    public void setVnic(Reference vnic) {
        this.vnic = vnic;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Integer getHelloInterval() {
        return helloInterval;
    }

    public void setHelloInterval(Integer helloInterval) {
        this.helloInterval = helloInterval;
    }

    public Integer getDeadInterval() {
        return deadInterval;
    }

    public void setDeadInterval(Integer deadInterval) {
        this.deadInterval = deadInterval;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
