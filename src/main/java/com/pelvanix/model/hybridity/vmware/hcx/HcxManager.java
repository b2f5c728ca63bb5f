/*
 * Holds the stored record of an HCX manager: its IP address as a string, a set of compute manager
 * references and a reference to its local site.
 */
package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical hcx manager as the programs store it in the config store.
 */
public class HcxManager extends BaseManager {
    /**
     * This is a set, so adding an equal reference twice keeps one copy.
     */
    private Set<Reference> computeManagers = new HashSet<>();
    private String ipAddress;
    /**
     * This is a single reference, and it is null until set.
     */
    private Reference localSite;

    public Set<Reference> getComputeManagers() {
        return computeManagers;
    }

    public void setComputeManagers(Set<Reference> computeManagers) {
        this.computeManagers = computeManagers;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getLocalSite() {
        return localSite;
    }

    public void setLocalSite(Reference localSite) {
        this.localSite = localSite;
    }

}
