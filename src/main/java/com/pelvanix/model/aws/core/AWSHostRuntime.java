package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSHostRuntime extends BaseDataEntity {
    private HostFirewallState firewallState;

    public HostFirewallState getFirewallState() {
        return firewallState;
    }

    public void setFirewallState(HostFirewallState firewallState) {
        this.firewallState = firewallState;
    }
}
