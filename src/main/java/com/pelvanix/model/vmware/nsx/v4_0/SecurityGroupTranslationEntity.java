package com.pelvanix.model.vmware.nsx.v4_0;

public class SecurityGroupTranslationEntity extends NSXEntity<Object> {
    private SecurityGroupTranslationIps ips;
    private boolean isUniversal;

    public SecurityGroupTranslationIps getIps() {
        return ips;
    }

    public void setIps(SecurityGroupTranslationIps ips) {
        this.ips = ips;
    }

    public boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(boolean isUniversal) {
        this.isUniversal = isUniversal;
    }
}
