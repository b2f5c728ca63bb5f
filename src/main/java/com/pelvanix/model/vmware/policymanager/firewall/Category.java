package com.pelvanix.model.vmware.policymanager.firewall;

/**
 * The category of a policy manager firewall section, as the manager's JSON spells it: the
 * distributed firewall categories (Ethernet, Emergency, Infrastructure, Environment, Application),
 * the gateway firewall categories (Emergency, SystemRules, SharedPreRules, LocalGatewayRules,
 * AutoServiceRules, Default) and the cloud gateways' mgw and cgw.
 */
public enum Category {
    Ethernet,
    Emergency,
    Infrastructure,
    Environment,
    Application,
    SystemRules,
    SharedPreRules,
    LocalGatewayRules,
    AutoServiceRules,
    Default,
    mgw,
    cgw;
}
