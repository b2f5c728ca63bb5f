/*
 * Converts one policy manager firewall config entity into two stored objects that share one GUID:
 * the canonical config, whose rule sets are decoded from a Base64 protobuf, and a runtime object
 * holding version status. transform uses the entity id to choose the GUID and display name, fills
 * the config, then calls addRuleSets. It then builds the runtime through
 * setFirewallVersionRuntimeInfo, which gets its hosts from getAllHostReferences. For VMC SDDCs,
 * the difference between old and new version status is appended as messages to the caller's sdms
 * list. Errors in transform are logged and rethrown, while errors while building version status
 * are only logged.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.CategoryFirewallRule;
import com.pelvanix.dp.policyManager.FirewallRuleIdName;
import com.pelvanix.dp.policyManager.PolicyManagerFirewallConfig;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerFirewallRuntime;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NSXPolicyManagerFirewallConfigStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {
    /**
     * State string given to every version status entry built in this class, for the firewall and
     * for each host alike.
     */
    private static final String PUBLISHED_STATE = "published";

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The list returned by the base class is extended, and the config and runtime objects are
        // appended after whatever it already holds.
        List<IEntity> ret = super.transform(newObj, customerId, sdms);
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        // Reduced to the hostname, so the manager, config and rule GUIDs below are all derived
        // from the hostname.
        String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
        PolicyManagerGuidCreator policyManagerGuidCreator = getGuidCreator();

        String managerGuid = policyManagerGuidCreator.getNSXPolicyManagerGuid(managerId);
        String firewallConfigId = policyManagerEntity.getEntityId();
        String firewallType = policyManagerEntity.getEntityType();
        String fireConfigGuid = null;
        String firewallName = null;
        // Only this exact id selects the gateway GUID and name; any other id, including a
        // different letter case, is treated as the distributed firewall.
        switch (firewallConfigId) {
        case "POLICY_MANAGER_GATEWAY_FIREWALL_CONFIG":
            fireConfigGuid = GuidUtils.getNSXPolicyManagerGatewayFirewallConfigGuid(managerId);
            firewallName = "NSX Policy Gateway Firewall";
            break;
        default:
            fireConfigGuid = GuidUtils.getNSXPolicyManagerFirewallConfigGuid(managerId);
            firewallName = "NSX Policy Distributed Firewall";
        }
        try {
            logger.info("Starting transform for {} customerId {}", firewallConfigId, customerId);
            // Loads the existing canonical object or creates one, so addRuleSets can still see
            // rule sets stored by earlier runs.
            PolicyManagerFirewallConfigData dataObj = (PolicyManagerFirewallConfigData) sessionUtilsProxy.getOrCreateObject(
                customerId, fireConfigGuid, ObjectType.POLICYMANAGER_FIREWALL,
                BaseCoreEntity.PropertyName._canonical.name());
            dataObj.setName(firewallName);
            dataObj.setVendorId(policyManagerEntity.getEntityId());
            Reference policyManagerReference = sessionUtilsProxy.createRef(customerId, managerGuid,
                ObjectType.NSX_POLICY_MANAGER);
            dataObj.setManager(policyManagerReference);
            // valueOf throws IllegalArgumentException unless the SDDC type string matches a
            // constant name exactly; the catch below logs it and rethrows it.
            dataObj.setSddcType(PolicyManagerSddcType.valueOf(policyManagerEntity.getSddcType()));
            dataObj.setFirewallType(firewallType);
            Reference firewallReference = sessionUtilsProxy.createRef(customerId,
                fireConfigGuid, ObjectType.POLICYMANAGER_FIREWALL);
            // Must run after dataObj is loaded, because addRuleSets keeps the rule sets already
            // stored under other scopes.
            addRuleSets(dataObj, policyManagerEntity.getEntityData(), firewallReference, customerId, managerId);
            ret.add(dataObj);

            // For Version status
            PolicyManagerFirewallRuntime firewallRuntime =
                (PolicyManagerFirewallRuntime) sessionUtilsProxy.getOrCreateObject(
                    customerId, fireConfigGuid, ObjectType.POLICYMANAGER_FIREWALL,
                    BaseCoreEntity.PropertyName._runtime.name());
            firewallRuntime.setName("Policy manager Firewall Runtime");
            firewallRuntime.setVendorId(firewallConfigId);
            firewallRuntime.setObjectGuid(fireConfigGuid);
            firewallRuntime.setManager(policyManagerReference);
            // A runtime object that was loaded keeps its model key, and only a new one takes the
            // firewall reference's key; the VMC diff is keyed on this value.
            if (null == firewallRuntime.getModelKey()) {
                firewallRuntime.setModelKey(firewallReference.getModelKey());
            }
            // Called only after the model key is set, because the VMC diff reads
            // firewallRuntime.getModelKey().
            setFirewallVersionRuntimeInfo(firewallRuntime, policyManagerReference, customerId, firewallReference, sdms,
                dataObj.getSddcType());
            ret.add(firewallRuntime);
            stopwatch.stop();
            logger.info("{} milli sec time taken for processing policy manager: {} firewall config guid: {}",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS), managerId, fireConfigGuid);
        } catch (Exception e) {
            logger.error("Error while transforming Policy Manager Firewall Config manager {}, customerId {}, Error {}",
                    managerId, customerId, e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException.
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Replaces the version infos with a fresh set: one entry for the firewall plus one per host,
     * each at revision 0 and marked published. Any exception is logged and swallowed so transform
     * still returns both objects; if the failure comes before setVersionRuntimeInfos, the runtime
     * keeps its previous infos.
     */
    private void setFirewallVersionRuntimeInfo(PolicyManagerFirewallRuntime firewallRuntime,
            Reference policyManagerReference, int customerId, Reference firewallReference,
            List<SelfDescribingMessageDO> sdms, PolicyManagerSddcType sddcType) {
        try {
            Set<Reference> hostRefs = getAllHostReferences(customerId, policyManagerReference);
            Set<FirewallVersionRuntimeInfo> fwStatusList = new HashSet<>();
            // policy manager firewall version status
            FirewallVersionRuntimeInfo status =
                new FirewallVersionRuntimeInfo(firewallReference, getRevision(null), PUBLISHED_STATE, true);
            fwStatusList.add(status);
            // host firewall version status
            for (Reference hostRef : hostRefs) {
                FirewallVersionRuntimeInfo hostFirewallVersionStatus =
                    new FirewallVersionRuntimeInfo(hostRef, getRevision(null), PUBLISHED_STATE,
                        true);
                fwStatusList.add(hostFirewallVersionStatus);
            }
            // Copied before setVersionRuntimeInfos overwrites it, so the VMC diff can compare the
            // old set with the new one.
            Set<FirewallVersionRuntimeInfo> oldStatusList = Sets.newHashSet(firewallRuntime.getVersionRuntimeInfos());
            firewallRuntime.setVersionRuntimeInfos(fwStatusList);
            // For VMC set
            if (sddcType == PolicyManagerSddcType.VMC) {
                List<SelfDescribingMessageDO> hostFirewallTriggerSDMs =
                    new HostFirewallRuntimeComputation().diffFirewallVersionRuntimeInfos(
                        firewallRuntime.getModelKey(), oldStatusList, fwStatusList, getClass().getSimpleName(),
                        session);
                // Only a non-empty result is appended, and it goes into the caller's sdms list,
                // which is mutated in place.
                if (NullOrEmpty.isFalse(hostFirewallTriggerSDMs)) {
                    sdms.addAll(hostFirewallTriggerSDMs);
                }
            }
        } catch (Exception e) {
            logger.error("Error while setting firewall runtime VersionRuntimeInfo for policy manager: {}",
                policyManagerReference.getModelKey());
        }
    }

    /**
     * For each VC mapped to the policy manager, finds its first host inventory reference, loads
     * that canonical InventoryData and turns each member model key into a Reference; the results
     * from all VCs are merged into one set.
     */
    private Set<Reference> getAllHostReferences(int customerId, Reference policyManagerRef) throws Exception {
        Set<VCManager> vcs = new PolicyManagerMappingFunctions(session).getVCManagersForPolicy(customerId,
            policyManagerRef.getModelKey());
        if (NullOrEmpty.isTrue(vcs)) {
            logger.info("No Vc present for Policy manager: {}", policyManagerRef.getModelKey());
            // With no VC mapped, the caller builds only the firewall's own status entry.
            return Collections.emptySet();
        }
        Set<Reference> hostReferences = Sets.newHashSet();
        for (VCManager vc : vcs) {
            for (Reference invRef : vc.getInventorySet()) {
                // inventory entry listing the hosts of this VC
                if (ObjectType.HOST_INVENTORY_VALUE == invRef.getModelKey().getObjectType()) {
                    InventoryData hostInventory = (InventoryData) session.get(invRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                    // A missing inventory, a missing inventory body or zero members adds nothing
                    // for this VC.
                    if ((null != hostInventory) && (null != hostInventory.getInventory())
                            && (hostInventory.getInventory().getMemberModelKeyCount() != 0)) {
                        hostReferences.addAll(hostInventory.getInventory().getMemberModelKeyList().stream()
                                .map(mk -> new Reference(new ModelKey(mk)))
                                .collect(Collectors.toSet()));
                    }
                    // Stops at the first host inventory reference even when it added nothing, so
                    // later inventory references of the same VC are never read.
                    break;
                }
            }
        }
        return hostReferences;
    }

    /**
     * A null revision gives 0; any other value is returned unboxed, so getRevision(5L) returns 5.
     */
    private long getRevision(Long revision) {
        if (revision == null) {
            return 0;
        }
        return Long.valueOf(revision);
    }

    /**
     * Builds one RuleSet per category in the decoded config, each with the config's scope, a type
     * mapped from the category, the firewall reference and the rule references. It then adds back
     * the stored rule sets from other scopes, so rule sets with the incoming scope are rebuilt
     * while the others survive.
     */
    private void addRuleSets(PolicyManagerFirewallConfigData dataObj, String entityData,
            Reference firewallReference, int customerId, String managerId)
            throws Exception {
        PolicyManagerFirewallConfig policyManagerFirewallConfig = PolicyManagerFirewallConfig
                .parseFrom(Base64.getDecoder().decode(entityData));
        logger.info("Adding rulesets to policy manager firewall config: {}", managerId);

        // Remember Old ruleSets not related to scope specified.
        Set<RuleSet> oldRuleSets = dataObj.getRuleSets().stream()
                .filter(ruleSet -> {
                    // Example: the stored sets have scopes A and B and the incoming scope is A, so
                    // only the B set is kept. Stored sets with a null scope are dropped.
                    return ruleSet.getScope() != null
                            && !ruleSet
                                    .getScope()
                                    .getValue()
                                    .equals(policyManagerFirewallConfig
                                            .getScope().name());
                }).collect(Collectors.toSet());

        Set<RuleSet> fwRuleSets = new HashSet<>();
        for (CategoryFirewallRule categoryFirewallRule : policyManagerFirewallConfig.getCategoryRulesList()) {
            RuleSet firewallRuleSet = new RuleSet();
            // ScopeType.valueOf needs the protobuf scope's enum name to exist in ScopeType;
            // otherwise the IllegalArgumentException reaches transform, which rethrows it.
            firewallRuleSet.setScope(ScopeType.valueOf(policyManagerFirewallConfig.getScope().name()));
            // Matching is done on the lower-cased category, so "Emergency" and "EMERGENCY" both
            // map to the emergency type, and any unlisted category becomes DEFAULT_TYPE.
            switch (categoryFirewallRule.getCategory().toLowerCase()) {
            case "emergency":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_EMERGENCY_TYPE);
                break;
            case "infrastructure":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_INFRASTRUCTURE_TYPE);
                break;
            case "environment":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_ENVIRONMENT_TYPE);
                break;
            case "application":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_APPLICATION_TYPE);
                break;
            case "ethernet":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_ETHERNET_TYPE);
                break;
            // For From GatewayFirewall Rules Section
            case "systemrules":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_SYSTEM_RULES_TYPE);
                break;
            case "sharedprerules":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_SHARED_PRE_RULES_TYPE);
                break;
            case "localgatewayrules":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_LOCAL_GATEWAY_RULES_TYPE);
                break;
            case "autoservicerules":
                firewallRuleSet.setType(RuleSetType.POLICYMANAGER_AUTO_SERVICE_RULES_TYPE);
                break;
            case "mgw":
                firewallRuleSet.setType(RuleSetType.MGW);
                break;
            case "cgw":
                firewallRuleSet.setType(RuleSetType.CGW);
                break;
            default:
                firewallRuleSet.setType(RuleSetType.DEFAULT_TYPE);
            }

            firewallRuleSet.setFirewall(firewallReference);
            // Adding rule refs
            Set<Reference> rules = new HashSet<>();
            for (FirewallRuleIdName ruleIdName : categoryFirewallRule.getRuleIdNameList()) {
                String ruleId = ruleIdName.getRuleId();
                String ruleName = ruleIdName.getRuleName();
                // The rule GUID comes from the manager hostname and the rule id, the same
                // createGuid call the section program uses, so both programs point at the same
                // rule objects.
                String ruleGuid = getGuidCreator().createGuid(ObjectType.POLICYMANAGER_FIREWALL_RULE, managerId,
                    ruleId);
                Reference ruleRef = sessionUtilsProxy.createRef(customerId, ruleGuid,
                    ObjectType.POLICYMANAGER_FIREWALL_RULE);
                // The name is set only when non-empty; otherwise the reference has no name.
                if (NullOrEmpty.isFalse(ruleName)) {
                    ruleRef.setName(ruleName);
                }
                rules.add(ruleRef);
            }
            firewallRuleSet.setRules(rules);
            fwRuleSets.add(firewallRuleSet);
        }
        // New rule sets are added first, then the kept other-scope sets, and the merged set
        // replaces the whole stored collection.
        fwRuleSets.addAll(oldRuleSets);
        dataObj.setRuleSets(fwRuleSets);
    }
}
