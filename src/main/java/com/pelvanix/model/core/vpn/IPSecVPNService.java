package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import java.util.Set;

/**
 * What a IP sec VPN service offers.
 */
public interface IPSecVPNService extends IEntity {
    Set<Reference> getBypassRules();

    void setBypassRules(Set<Reference> bypassRules);

    boolean getEnabled();

    void setEnabled(boolean enabled);

    Set<Reference> getIpsecVPNSessions();

    void setIpsecVPNSessions(Set<Reference> ipsecVPNSessions);

    Reference getLogicalRouter();

    void setLogicalRouter(Reference logicalRouter);

    void setManager(Reference value);
}
