package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxtip sec vpn service as the programs store it in the config store.
 */
public class NSXTIPSecVPNService extends BaseDataEntity {
    private Set<Reference> bypassRules = new HashSet<>();
    private Set<Reference> ipsecVPNSessions = new HashSet<>();
    private Reference logicalRouter;
    private Boolean enabled;

    public Set<Reference> getBypassRules() {
        return bypassRules;
    }

    public void setBypassRules(Set<Reference> bypassRules) {
        this.bypassRules = bypassRules;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
