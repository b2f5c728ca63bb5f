/*
 * Holds a manager's cluster membership as plain bean state: the primary's name, a
 * UniversalSyncRole and a list of secondary entries, each read and replaced only through its
 * getter and setter.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX nsx cluster info object as the collector sends it, read from JSON.
 */
public class NSXClusterInfo {
    private String primaryNSX;
    private UniversalSyncRole role;
    /**
     * Starts as an empty list, so the getter returns null only after setSecondayNSXList stores
     * null; it hands out this same list, so adding to it changes this object.
     */
    private List<String> secondayNSXList = new ArrayList<>();

    public String getPrimaryNSX() {
        return primaryNSX;
    }

    public void setPrimaryNSX(String primaryNSX) {
        this.primaryNSX = primaryNSX;
    }

    public UniversalSyncRole getRole() {
        return role;
    }

    public void setRole(UniversalSyncRole role) {
        this.role = role;
    }

    public List<String> getSecondayNSXList() {
        return secondayNSXList;
    }

    public void setSecondayNSXList(List<String> secondayNSXList) {
        this.secondayNSXList = secondayNSXList;
    }
}
