/*
 * Maps NSX policy IPSec VPN bypass rules onto IPSecVPNPolicyRule entities. Each rule gets this
 * service's manager reference and enabled flag.
 */
package com.pelvanix.programs.store.vmware.policymanager.onprem;

import com.google.common.collect.Lists;
import com.vmware.nsx_policy.model.IPSecVpnRule;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.vpn.Action;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.vmware.policymanager.PolicyManagerSessionUtilsProxy;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the customer, manager and service-level enabled flag shared by every rule it converts.
 */
public class IPSecVpnRulesService {

  private final PolicyManagerSessionUtilsProxy sessionUtilsProxy;
  private final String managerId;
  private final int customerId;
  private final boolean enabled;
  private final Reference managerRef;

  public IPSecVpnRulesService(int customerId, PolicyManagerSessionUtilsProxy sessionUtilsProxy,
                              String managerId, boolean enabled, Reference managerRef) {
    this.customerId = customerId;
    this.sessionUtilsProxy = sessionUtilsProxy;
    this.managerId = managerId;
    this.enabled = enabled;
    this.managerRef = managerRef;
  }

  /**
   * Produces one entity per input rule, in input order; an empty collection gives an empty list.
   */
  public List<IPSecVPNPolicyRule> convertToCoreModelEntity(Collection<IPSecVpnRule> ipSecVpnRules)
      throws Exception {
    List<IPSecVPNPolicyRule> ret = Lists.newArrayList();

    for (IPSecVpnRule bypassRule : ipSecVpnRules) {
      // The rule GUID is built from the manager id and the rule's policy path, so the path
      // identifies a rule within a manager.
      String ruleGuid = GuidUtils.getNSXPolicyManagerEntityGuid("IPSecVpnRule",
          managerId, bypassRule.getPath());
      IPSecVPNPolicyRule rule = sessionUtilsProxy.getOrCreateObject(customerId, ruleGuid,
          ObjectType.IPSEC_VPN_POLICY_RULE, BaseCoreEntity.PropertyName._canonical.name());
      rule.setName(bypassRule.getDisplayName());
      // Each CIDR string becomes a subnet address; collecting into a set merges duplicate subnets.
      Set<IpAddress> sourceSubnets = bypassRule.getSources().stream()
          .map(s -> IpAddress.createFromCidr(s.getSubnet(), IPAddressType.SUBNET))
          .collect(Collectors.toSet());
      Set<IpAddress> destSubnets = bypassRule.getDestinations().stream()
          .map(s -> IpAddress.createFromCidr(s.getSubnet(), IPAddressType.SUBNET))
          .collect(Collectors.toSet());

      rule.setLocalNetworks(sourceSubnets);
      rule.setRemoteNetworks(destSubnets);
      // The action string must match an Action constant name exactly, or valueOf throws and
      // conversion stops.
      rule.setAction(Action.valueOf(bypassRule.getAction()));
      // Enabled comes from the parent VPN service, not from the rule.
      rule.setEnabled(enabled);
      rule.setManager(managerRef);

      ret.add(rule);
    }

    return ret;
  }
}
