package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

public class NSXClusterInfo {
    private String primaryNSX;
    private UniversalSyncRole role;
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
