package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX security group translation entity object as the collector sends it, read from JSON.
 */
public class SecurityGroupTranslationEntity extends NSXEntity<Object> {
    private SecurityGroupTranslationIps ips;
    private Boolean isUniversal;

    public SecurityGroupTranslationIps getIps() {
        return ips;
    }

    public void setIps(SecurityGroupTranslationIps ips) {
        this.ips = ips;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }
}
