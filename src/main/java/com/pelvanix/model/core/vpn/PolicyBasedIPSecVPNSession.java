package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A policy based IP sec VPN session, as part of the model.
 */
public class PolicyBasedIPSecVPNSession {
    private Collection<? extends Reference> policyRules = new ArrayList<>();

    public Collection<? extends Reference> getPolicyRules() {
        return policyRules;
    }

    public void setPolicyRules(Collection<? extends Reference> policyRules) {
        this.policyRules = policyRules;
    }
}
