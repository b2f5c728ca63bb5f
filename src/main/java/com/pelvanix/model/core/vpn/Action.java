package com.pelvanix.model.core.vpn;

/**
 * Values of action of an IPSec VPN policy rule, as the manager's JSON spells them: PROTECT rules
 * belong to a policy based session, BYPASS rules to the VPN service.
 */
public enum Action {
    PROTECT,
    BYPASS;
}
