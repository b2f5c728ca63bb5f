package com.pelvanix.model.cisco.aci;

public class ACITenant extends ACIBase {
    private String applicationProfiles;
    private String bridgeDomains;
    private String contexts;
    private String fabric;
    private String name;

    public String getApplicationProfiles() {
        return applicationProfiles;
    }

    public void setApplicationProfiles(String applicationProfiles) {
        this.applicationProfiles = applicationProfiles;
    }

    public String getBridgeDomains() {
        return bridgeDomains;
    }

    public void setBridgeDomains(String bridgeDomains) {
        this.bridgeDomains = bridgeDomains;
    }

    public String getContexts() {
        return contexts;
    }

    public void setContexts(String contexts) {
        this.contexts = contexts;
    }

    public String getFabric() {
        return fabric;
    }

    public void setFabric(String fabric) {
        this.fabric = fabric;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
