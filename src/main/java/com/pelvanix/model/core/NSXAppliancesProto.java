package com.pelvanix.model.core;

/**
 * A NSX appliances proto, as part of the model.
 */
public class NSXAppliancesProto {
    private String managerid;
    private String nsxComponentsList;
    private String serverAppliance;

    public String getManagerid() {
        return managerid;
    }

    public void setManagerid(String managerid) {
        this.managerid = managerid;
    }

    public String getNsxComponentsList() {
        return nsxComponentsList;
    }

    public void setNsxComponentsList(String nsxComponentsList) {
        this.nsxComponentsList = nsxComponentsList;
    }

    public String getServerAppliance() {
        return serverAppliance;
    }

    public void setServerAppliance(String serverAppliance) {
        this.serverAppliance = serverAppliance;
    }
}
