/*
 * Holds a fully qualified name beside its host and domain parts as three independent strings;
 * nothing derives one from the others or checks them, so callers keep them consistent.
 */
package com.pelvanix.model.core;

/**
 * A FQDN, as part of the model.
 */
public class FQDN {
    private String hostName;
    private String domainName;
    private String fqdn;

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
