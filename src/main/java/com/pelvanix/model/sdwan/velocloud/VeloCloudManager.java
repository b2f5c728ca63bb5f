package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudManager {
    private List<Reference> enterprises = new ArrayList<>();
    private String fqdn;
    private String name;
    private String vendorId;

    public List<Reference> getEnterprises() {
        return enterprises;
    }

    public void setEnterprises(List<Reference> enterprises) {
        this.enterprises = enterprises;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
