package com.pelvanix.model.core;

/**
 * The NSX appliances (manager, controllers, edges) as a manager reports them.
 */
public class NSXAppliancesProto {

    private String managerid;

    public String getManagerid() {
        return managerid;
    }

    public void setManagerid(String managerid) {
        this.managerid = managerid;
    }
}
