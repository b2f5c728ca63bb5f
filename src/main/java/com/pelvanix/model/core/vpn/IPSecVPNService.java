/*
 * A bean for a VPN service: sets of references to its bypass rules and its sessions, an enabled
 * flag and a reference to its logical router. Both sets start empty and their getters return them
 * live, so adding a reference through a getter changes the stored service directly.
 */
package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * An IPsec VPN service of a gateway (logical router): its sessions and bypass rules, as the programs
 * store it in the config store.
 */
public class IPSecVPNService extends BaseDataEntity {
    private Set<Reference> bypassRules = new HashSet<>();
    /**
     * This is a boxed Boolean, unlike the policy rule's primitive flag, so null means the flag was
     * never set, which is distinct from false.
     */
    private Boolean enabled;
    private Set<Reference> ipsecVPNSessions = new HashSet<>();
    private Reference logicalRouter;

    public Set<Reference> getBypassRules() {
        return bypassRules;
    }

    public void setBypassRules(Set<Reference> bypassRules) {
        this.bypassRules = bypassRules;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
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
