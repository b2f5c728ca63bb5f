package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxip sec vpn service as the programs store it in the config store.
 */
public class NSXIPSecVPNService extends BaseDataEntity {
    private boolean enabled;
    private Set<Reference> ipsecVPNSessions = new HashSet<>();
    private Reference logicalRouter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<Reference> getIpsecVPNSessions() {
        return ipsecVPNSessions;
    }

    public void setIpsecVPNSessions(Set<Reference> ipsecVPNSessions) {
        this.ipsecVPNSessions = ipsecVPNSessions;
    }

    public Reference getLogicalRouter() {
        return logicalRouter;
    }

    public void setLogicalRouter(Reference logicalRouter) {
        this.logicalRouter = logicalRouter;
    }
}
