package com.pelvanix.network.l3.forwarding.vpn;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.programs.layer3.L3VPNService;

import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the IPSec VPN session for a flow from one VPN service's policy rules, which are fetched
 * once at build time. Bypass rules take precedence over session rules.
 */
public class PolicyL3VPNSessionSelector implements IL3VPNSessionSelector {

    private static final Logger logger = LoggerFactory.getLogger(PolicyL3VPNSessionSelector.class.getName());
    private final Set<RuleSubnets> bypassRules = new HashSet<>();
    private final Map<RuleSubnets, ModelKey> ruleSubnetToVpnSession = new LinkedHashMap<>();
    private final ModelKey vpnSvcMk;

    /**
     *
     * @param vpnSvcMk VPN Service ModelKey for which this instance is built for
     */
    private PolicyL3VPNSessionSelector(ModelKey vpnSvcMk) {
        Preconditions.checkNotNull(vpnSvcMk, "VPN Service cannot be null");
        this.vpnSvcMk = vpnSvcMk;
    }

    /**
     * Select the {@link Reference} for a given source and destination ip address
     *
     * @param srcIp source IP address
     * @param destIp destination IP address
     * @return A reference to the IPSec VPN session of the first matching session rule, or null if a bypass rule
     * matches or no session rule matches.
     */
    @Override
    public final Reference select(IpAddress srcIp, IpAddress destIp) {
        Preconditions.checkNotNull(srcIp, "srcIp is null");
        Preconditions.checkNotNull(destIp, "destIp is null");

        // Bypass rules are checked first. A matching bypass rule returns null even when a session
        // rule would also match.
        RuleSubnets activeRule = null;
        // Check for bypass rules if any
        for (RuleSubnets ruleSubnets: bypassRules) {
            if (shouldApplyRule(ruleSubnets, srcIp, destIp)) {
                logger.info("Found by-pass rule {} for source IP {} and destination IP {} in VPN service {}",
                        ruleSubnets.ruleMk, srcIp, destIp, vpnSvcMk);
                return null;
            }
        }

        // Check for IPsec Session Rules
        for (RuleSubnets ruleSubnets:  ruleSubnetToVpnSession.keySet()) {
            // Keys come in the order the session rules were returned by the service, so when several
            // session rules match, the first one in that order is chosen.
            if (shouldApplyRule(ruleSubnets, srcIp, destIp)) {
                activeRule = ruleSubnets;
                break;
            }
        }

        // Return if no vpn session is found
        if (activeRule == null) {
            logger.info("No VPN session configured for source IP {} and destination IP {}", srcIp, destIp);
            return null;
        }

        logger.info(
                "Found IPSec VPN session {} for src_ip {} -> dest_ip {}",
                ruleSubnetToVpnSession.get(activeRule),
                srcIp.getNetworkAddress(), destIp.getNetworkAddress());
        return new Reference(ruleSubnetToVpnSession.get(activeRule));
    }

    /**
     * A rule applies only when the source lies in one of its local networks and the destination
     * lies in one of its remote networks. The reverse direction does not match. A rule with an
     * empty side never matches. The matched subnets are collected only for logging.
     */
    private boolean shouldApplyRule(RuleSubnets ruleSubnets, IpAddress srcIp, IpAddress dstIp) {

        // Check if source IP address falls in the range of source subnet in the rule and find out which subnet
        // is the source subnet of interest
        Set<IpAddress> srcRule = ruleSubnets.srcSubnets.stream()
                .filter(subnet -> IpAddressUtils.isInRange(srcIp.getNetworkAddress(), subnet))
                .collect(Collectors.toSet());

        // Check if destination IP address falls in the range of destination subnet in the rule and find out which
        // subnet is the destination subnet of interest
        Set<IpAddress> dstRule = ruleSubnets.dstSubnets.stream()
                .filter(subnet -> IpAddressUtils.isInRange(dstIp.getNetworkAddress(), subnet))
                .collect(Collectors.toSet());

        if (NullOrEmpty.isFalse(srcRule) && NullOrEmpty.isFalse(dstRule)) {
            logger.info("Found rule {} applicable to source IP {} and destination IP {}. Src N/w {}, Dst N/w {}",
                    ruleSubnets.ruleMk, srcIp, dstIp, srcRule, dstRule);
        }
        return NullOrEmpty.isFalse(srcRule) && NullOrEmpty.isFalse(dstRule);
    }

    private void init(L3VPNService l3VPNService) {
        Preconditions.checkNotNull(l3VPNService, "L3 VPN service cannot be null");
        Preconditions.checkNotNull(vpnSvcMk, "VPN Service cannot be null");

        try {
            // Get ByPass and Session Rules for the VPN Service
            Iterable<IPSecVPNPolicyRule> bypassRules = l3VPNService.getBypassRulesForService(vpnSvcMk);
            Iterable<IPSecVPNPolicyRule> sessionRules = l3VPNService.getIpsecVPNSessionRulesForService(vpnSvcMk);

            // Bypass rules are stored only alongside session rules. With no session rules, both
            // collections stay empty and select always returns null.
            if (NullOrEmpty.isFalse(sessionRules)) {
                buildRuleToSubnetMappings(bypassRules, sessionRules);
            }

        } catch (Exception e) {
            logger.error("Error when fetching L3 VPN Entities for vpn session {}", vpnSvcMk, e);
            // Checked exceptions are rethrown wrapped in a RuntimeException, so build fails
            // instead of returning a selector.
            throw Throwables.propagate(e);
        }
    }

    private void buildRuleToSubnetMappings(Iterable<IPSecVPNPolicyRule> byPassRules, Iterable<IPSecVPNPolicyRule> sessionRules) {
        Preconditions.checkArgument(NullOrEmpty.isFalse(sessionRules), "Session rules null or empty");

        // Bypass rules skip the empty-network checks applied to session rules. A bypass rule with
        // an empty local or remote set simply never matches.
        if (NullOrEmpty.isFalse(byPassRules)) {
            StreamSupport.stream(byPassRules.spliterator(), false)
                    .forEach(rule -> {
                        bypassRules.add(new RuleSubnets(
                                rule.getModelKey(),
                                rule.getLocalNetworks(),
                                rule.getRemoteNetworks()
                        ));
                    });
        }

        for (IPSecVPNPolicyRule rule: sessionRules) {
            // If the relation to the VPN Session is not set, there is no point in storing this rule
            if (rule.getIpsecVPNConfig() == null) {
                logger.info("Skipping Ipsec VPN rule {} since the session relation is not set", rule.getModelKey());
                continue;
            }
            if(NullOrEmpty.isTrue(rule.getLocalNetworks())) {
                logger.warn("Skipping Ipsec VPN rule {} since there are no local networks", rule.getModelKey());
                continue;
            }
            if(NullOrEmpty.isTrue(rule.getRemoteNetworks())) {
                logger.warn("Skipping Ipsec VPN rule {} since there are no remote networks", rule.getModelKey());
                continue;
            }
            ModelKey vpnSessionMk = rule.getIpsecVPNConfig().getModelKey();
            // The rule key is part of the map key, so rules with identical subnets stay separate
            // entries. An identical rule seen again replaces the earlier mapping.
            ruleSubnetToVpnSession.put(new RuleSubnets(
                    rule.getModelKey(),
                    rule.getLocalNetworks(),
                    rule.getRemoteNetworks()
            ), vpnSessionMk);
        }
    }

    /**
     * Holds the given subnet sets by reference and hashes on their contents, so the sets must not
     * change after insertion into the set or map.
     */
    @VisibleForTesting static final class RuleSubnets {
        private final ModelKey ruleMk;
        private final Set<IpAddress> srcSubnets;
        private final Set<IpAddress> dstSubnets;

        RuleSubnets(
                ModelKey ruleMk,
                Set<IpAddress> srcSubnets,
                Set<IpAddress> dstSubnets
        ) {
            this.ruleMk = ruleMk;
            this.srcSubnets = srcSubnets;
            this.dstSubnets = dstSubnets;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RuleSubnets that = (RuleSubnets) o;
            return Objects.equals(ruleMk, that.ruleMk) &&
                    Objects.equals(srcSubnets, that.srcSubnets) &&
                    Objects.equals(dstSubnets, that.dstSubnets);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ruleMk, srcSubnets, dstSubnets);
        }
    }

    public static final class Builder {
        private L3VPNService l3VPNService;
        private ModelKey vpnSvcMk;

        public L3VPNService getL3VPNService() {
            return l3VPNService;
        }

        public Builder setL3VPNService(L3VPNService l3VPNService) {
            this.l3VPNService = l3VPNService;
            return this;
        }

        public ModelKey getVpnSvcMk() {
            return vpnSvcMk;
        }

        public Builder setVpnSvcMk(ModelKey vpnSvcMk) {
            this.vpnSvcMk = vpnSvcMk;
            return this;
        }

        /**
         * Both setters must be called first. A null service key fails in the constructor, and a
         * null service fails in init. Rules are read only here, so later changes in the service
         * are not seen.
         */
        public PolicyL3VPNSessionSelector build() {
            PolicyL3VPNSessionSelector selector = new PolicyL3VPNSessionSelector((vpnSvcMk));
            selector.init(l3VPNService);
            return selector;
        }
    }
}
