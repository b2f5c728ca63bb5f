/*
 * Converts NSX IPSec VPN policy rules into the core model's IPSec VPN policy rule entities for one
 * customer and manager. Each rule's guid comes from its id and the manager id, and the entity is
 * fetched or created through SessionUtils. Its name, local and remote subnets, action, enabled
 * flag and manager reference are then overwritten from the NSX rule.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Lists;
import com.vmware.nsx.model.IPSecVPNPolicyRule;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.vpn.Action;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class IPSecVPNRulesConverter {

    private final SessionUtils sessionUtils;
    private final String managerId;
    private final int customerId;
    private final Reference managerRef;

    public IPSecVPNRulesConverter(int customerId, SessionUtils sessionUtils, String managerId, Reference managerRef) {
        this.customerId = customerId;
        this.sessionUtils = sessionUtils;
        this.managerId = managerId;
        this.managerRef = managerRef;
    }

    /**
     * Returns one core rule per input rule, in iteration order; a null or empty collection gives
     * an empty list.
     */
    public List<com.pelvanix.model.core.vpn.IPSecVPNPolicyRule> convertToCoreModelEntity(
            Collection<IPSecVPNPolicyRule> vpnRules) throws Exception {
        List<com.pelvanix.model.core.vpn.IPSecVPNPolicyRule> coreVpnRules = Lists.newArrayList();
        if (NullOrEmpty.isTrue(vpnRules)) {
            return coreVpnRules;
        }
        for (IPSecVPNPolicyRule vpnRule : vpnRules) {
            // The guid depends only on the object type, the NSX rule id and the manager id, so
            // converting the same rule again for the same manager finds the same entity.
            String ruleGuid = NSXTGuidCreator.createGuid(ObjectType.IPSEC_VPN_POLICY_RULE, vpnRule.getId(), managerId);
            com.pelvanix.model.core.vpn.IPSecVPNPolicyRule rule =
                    (com.pelvanix.model.core.vpn.IPSecVPNPolicyRule) sessionUtils.getOrCreateObject(
                            customerId, ruleGuid,
                            ObjectType.IPSEC_VPN_POLICY_RULE,
                            BaseCoreEntity.PropertyName._canonical.name());

            rule.setName(vpnRule.getDisplayName());
            // Sources and destinations must be non-null; each subnet is read as CIDR, and equal
            // addresses collapse into one entry in the set.
            Set<IpAddress> sourceSubnets = vpnRule.getSources().stream()
                    .map(s -> IpAddress.createFromCidr(s.getSubnet(), IPAddressType.SUBNET))
                    .collect(Collectors.toSet());
            Set<IpAddress> destSubnets = vpnRule.getDestinations().stream()
                    .map(s -> IpAddress.createFromCidr(s.getSubnet(), IPAddressType.SUBNET))
                    .collect(Collectors.toSet());

            rule.setLocalNetworks(sourceSubnets);
            rule.setRemoteNetworks(destSubnets);
            // The NSX action text must exactly match an Action constant name, or valueOf throws
            // IllegalArgumentException and stops the whole conversion.
            rule.setAction(Action.valueOf(vpnRule.getAction()));
            rule.setEnabled(vpnRule.getEnabled());
            rule.setManager(managerRef);

            coreVpnRules.add(rule);
        }
        return coreVpnRules;
    }
}
