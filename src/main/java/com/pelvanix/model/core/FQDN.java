package com.pelvanix.model.core;

/**
 * A FQDN, as part of the model.
 */
public class FQDN {
    private String fqdn;

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }
}
