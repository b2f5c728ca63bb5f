/*
 * Converts NSX Policy L3 VPN rules into core IPSec VPN policy rule entities for one customer and
 * manager. The constructor fixes the customer, session helper, manager id, enabled flag and
 * manager reference. convertToCoreModelEntity then applies those values to every rule it converts.
 * Each rule is fetched or created by a GUID built from the manager id and the rule's path.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.collect.Lists;
import com.vmware.nsx_policy.model.L3VpnRule;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.vpn.Action;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class L3VpnRulesService {

    private final SessionUtils sessionUtils;

    private final String managerId;

    private final int customerId;

    /**
     * Copied onto every converted rule; the source rule's own enabled state is not read.
     */
    private final boolean enabled;

    private final Reference managerRef;




    public L3VpnRulesService(int customerId, SessionUtils sessionUtils, String managerId, boolean enabled, Reference managerRef) {
        this.customerId = customerId;
        this.sessionUtils = sessionUtils;
        this.managerId = managerId;
        this.enabled = enabled;
        this.managerRef = managerRef;
    }

    /**
     * Returns one entity per input rule, in iteration order; an empty collection gives an empty
     * list.
     */
    public List<IPSecVPNPolicyRule> convertToCoreModelEntity(
            Collection<L3VpnRule> l3VpnRules) throws Exception {

        List<IPSecVPNPolicyRule> ret = Lists.newArrayList();

        for (L3VpnRule bypassRule : l3VpnRules) {
            // The rule's path, scoped by the manager id, forms the key for the lookup below.
            String ruleGuid = GuidUtils.getNSXPolicyManagerEntityGuid("L3VpnRule", managerId, bypassRule.getPath());
            IPSecVPNPolicyRule rule = (IPSecVPNPolicyRule) sessionUtils.getOrCreateObject(customerId, ruleGuid, ObjectType.IPSEC_VPN_POLICY_RULE, BaseCoreEntity.PropertyName._canonical.name());
            rule.setName(bypassRule.getDisplayName());

            Set<IpAddress> sourceSubnets = bypassRule.getSources().stream().map(s -> {
               return IpAddress.createFromCidr(s.getSubnet(), IPAddressType.SUBNET);
            }).collect(Collectors.toSet());

            Set<IpAddress> destSubnets = bypassRule.getDestinations().stream().map(s -> {
               return IpAddress.createFromCidr(s.getSubnet(),IPAddressType.SUBNET);
            }).collect(Collectors.toSet());

            rule.setLocalNetworks(sourceSubnets);
            rule.setRemoteNetworks(destSubnets);
            // Action.valueOf needs the NSX action string to match an Action constant name exactly;
            // otherwise it throws and the whole conversion fails.
            rule.setAction(Action.valueOf(bypassRule.getAction()));
            rule.setEnabled(enabled);
            rule.setManager(managerRef);

            ret.add(rule);
        }

        return ret;
    }

}
