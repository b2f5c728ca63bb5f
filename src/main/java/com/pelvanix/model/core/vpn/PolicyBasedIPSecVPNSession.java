package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.Reference;
import java.util.Collection;

/**
 * What a policy based IP sec VPN session offers: the policy rules it applies. The sessions of the
 * network managers are stored as their own entities and read back through this interface.
 */
public interface PolicyBasedIPSecVPNSession extends IPSecVPNSession {
    Collection<? extends Reference> getPolicyRules();
}
