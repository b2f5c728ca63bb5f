/*
 * Resolves a rule id reported with a flow into a RuleInfo: the reporting manager, the rule
 * reference, its firewall action and the rule's own id. process finds the manager through
 * ReporterCache based on the FlowSourceType, then getRule dispatches to a per-type lookup against
 * ConfigStore as of ts. Most lookups turn a GUID into an object id, then read a denormalized
 * RuleDataDO under the object type that getFirewallRuleOT picks. For NSX_POLICY_MANAGER, a miss
 * retries as NSXT and permanently changes this instance's type. equals and hashCode use cid,
 * managerIp, ruleId and ts, so requests can serve as hash keys.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FirewallAction;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.firewall.PolicyManagerRealizedFwRuleId;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

class RuleInfoRequest {
    private final int cid;
    /**
     * Holds the reporterIp constructor argument and keys the ReporterCache lookup for every type
     * except AZURE, which uses dpId instead.
     */
    private final int managerIp;
    private final String ruleId;
    private final String dpId;
    private final long ts;
    /**
     * Not final because process may switch it from NSX_POLICY_MANAGER to NSXT. getManagerRef,
     * getRule and the object-type helpers all read it, so later calls on the same instance behave
     * as NSXT.
     */
    private FlowSourceType type;

    RuleInfoRequest(int cid, String dpId, int reporterIp, FlowSourceType type, String ruleId, long ts) {
        this.cid = cid;
        this.managerIp = reporterIp;
        this.type = type;
        this.ruleId = ruleId;
        this.dpId = dpId;
        this.ts = ts;
    }

    /**
     * Always returns a RuleInfo, which is valid only when a rule was resolved. reportingMgr is
     * filled as soon as a manager reference is found, even if the rule lookup later fails. Store
     * exceptions propagate to the caller.
     */
    RuleInfo process(ConfigStore cfgStore,
                     ReporterCache reporterCache,
                     PolicyManagerGuidCreator policyManagerPropertyGuidCreator) throws Exception {

        RuleInfo ruleInfo = new RuleInfo();
        ReferenceDO managerRef = getManagerRef(reporterCache);
        if (managerRef == null) {
            return ruleInfo;
        }
        ruleInfo.reportingMgr = managerRef;
        String managerMkStr = managerRef.getModelKey();
        // A manager reference without a model key ends here with reportingMgr set but rule null
        // and valid false.
        if (NullOrEmpty.isTrue(managerMkStr)) {
            return ruleInfo;
        }

        RuleDataDO rule = getRule(cfgStore, managerRef, policyManagerPropertyGuidCreator);
        // type is reassigned before the second getManagerRef, so that call goes to getNSXT with
        // the same managerIp. reportingMgr still holds the policy manager reference from the first
        // lookup.
        if (rule == null && type == FlowSourceType.NSX_POLICY_MANAGER) {
            // fall back to looking the rule up on the NSX-T manager
            type = FlowSourceType.NSXT;
            ReferenceDO nsxtRef = this.getManagerRef(reporterCache);
            if (nsxtRef == null) {
                return ruleInfo;
            }

            rule = this.getRule(cfgStore, nsxtRef, policyManagerPropertyGuidCreator);
        }

        if (rule == null) {
            return ruleInfo;
        }
        ruleInfo.rule = Reference.toReferenceDO(rule.getModelKey(), rule.getName());
        // Enum valueOf requires the stored action string to match a FirewallAction constant name
        // exactly; otherwise it throws and process fails.
        ruleInfo.action = FirewallAction.valueOf(rule.getAction());
        ruleInfo.valid = true;
        // Without a rule id on the rule, RuleInfo.ruleId stays null rather than taking this
        // request's ruleId.
        if (rule.hasRuleId()) {
            ruleInfo.ruleId = rule.getRuleId();
        }
        return ruleInfo;
    }

    /**
     * NSX_V2 and NSX share the NSX lookup, and NSXT and K8S share the NSX-T lookup. Any other type
     * returns null, which process treats as no manager.
     */
    private ReferenceDO getManagerRef(ReporterCache reporterCache) throws Exception {
        switch (type) {
            case NSX_V2:
            case NSX:
                return reporterCache.getNSX(cid, managerIp).orNull();
            case NSXT:
            case K8S:
                return reporterCache.getNSXT(cid, managerIp).orNull();
            case NSX_POLICY_MANAGER:
                return reporterCache.getNSXPolicyManager(cid, managerIp).orNull();
            case AZURE:
                return reporterCache.getAzureSubscription(cid, dpId).orNull();
            default:
                return null;
        }
    }

    /**
     * Uses the same type grouping as getManagerRef; the manager reference supplies the name or
     * model key each lookup needs, except AZURE, which ignores it.
     */
    private RuleDataDO getRule(ConfigStore cfgStore,
                               ReferenceDO managerRef,
                               PolicyManagerGuidCreator policyManagerGuidCreator) throws Exception {
        switch (type) {
            case NSX_V2:
            case NSX:
                return getRuleModelKey(cfgStore, managerRef);
            case NSXT:
            case K8S:
                return getNsxtRuleModelKey(cfgStore, managerRef);
            case NSX_POLICY_MANAGER:
                return getNsxPolicyManagerRuleModelKey(cfgStore, managerRef, policyManagerGuidCreator);
            case AZURE:
                return getAzureRuleModelKey(cfgStore);
            default:
                return null;
        }
    }

    /**
     * The Azure path uses ruleId itself as the GUID for the object id lookup, unlike the NSX
     * paths, which combine it with the manager name.
     */
    private RuleDataDO getAzureRuleModelKey(ConfigStore configStore) throws Exception {
        Long ruleOID = (Long) configStore.getObjectId(cid, ruleId).get();
        if (ruleOID == null) {
            return null;
        }

        ObjectType firewallRuleOT = getFirewallRuleOT();
        if (firewallRuleOT == null) {
            return null;
        }
        return ConfigStoreUtils.<RuleDataDO>retrieveDenormObjectAsync(configStore,
                ModelKey.create(cid, firewallRuleOT.getNumber(), ruleOID.longValue()),
                RuleDataDO.newBuilder(), ts).get();
    }

    /**
     * Follows a chain: policy manager, first enforcement point, its IP address, id-association
     * entity, first associated realized-rule-id object, its firewall rule reference, and finally
     * the RuleDataDO. Any missing link returns null.
     */
    private RuleDataDO getNsxPolicyManagerRuleModelKey(ConfigStore cfgStore,
                                                       ReferenceDO nsxRef,
                                                       PolicyManagerGuidCreator policyManagerGuidCreator) throws Exception {
        Optional<ModelKey> enforcementPointMk = getEnforcePointModelKey(cfgStore, nsxRef.getModelKey());
        if (!enforcementPointMk.isPresent()) {
            return null;
        }

        PolicyManagerEnforcementPoint enforcementPoint = ConfigStoreUtils.retrieveCanonicalObjectAsync(cfgStore,
                enforcementPointMk.get(),
                PolicyManagerEnforcementPoint.class, ts).get();

        // The IP address is required because both the realized-rule GUID and the id-association
        // GUID are built from it.
        if (enforcementPoint == null || NullOrEmpty.isTrue(enforcementPoint.getIpAddress())) {
            return null;
        }
        // Get Rule IdAssociation
        String enforcementPointIpAddress = enforcementPoint.getIpAddress();
        String uuid = policyManagerGuidCreator.createRealizedFwRuleIdAssocEntityGuid(enforcementPointIpAddress,
                ruleId);
        String idAssociationGuid = IdAssociationEntity.getObjectGuid(uuid,
                ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID, enforcementPointIpAddress);


        IdAssociationEntity idAssociation = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid, cfgStore,
                idAssociationGuid, IdAssociationEntity.ENTITY_TYPE,
                IdAssociationEntity.class, ts).orNull();

        if (idAssociation == null || NullOrEmpty.isTrue(idAssociation.getAssociatedEntities())) {
            return null;
        }

        // 947 is the object type of realized firewall rule ids
        Reference associatedEntity = idAssociation.getAssociatedEntities().stream()
                .filter(e -> e.getModelKey().getObjectType() == ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID_VALUE).findFirst().orElse(null);

        if (associatedEntity == null) {
            return null;
        }

        PolicyManagerRealizedFwRuleId realizedFwRuleId = ConfigStoreUtils.retrieveCanonicalObjectAsync(cfgStore,
                associatedEntity.getModelKey(),
                PolicyManagerRealizedFwRuleId.class, ts).get();

        if (realizedFwRuleId == null) {
            return null;
        }

        Reference firewallRule = realizedFwRuleId.getFirewallRule();
        if (firewallRule == null) {
            return null;
        }

        // Only the object id is taken from the reference; getRuleForObjectId rebuilds the model
        // key from cid and the current type's firewall rule object type.
        Long ruleOID = firewallRule.getModelKey().getObjectId();
        return getRuleForObjectId(cfgStore, ruleOID);
    }

    /**
     * Returns the model key of the first enforcement-point reference of the matching object type,
     * skipping others, or absent when the manager or its list is missing.
     */
    private Optional<ModelKey> getEnforcePointModelKey(ConfigStore cfgStore,
                                                       String nsxPolicyManagerMK) throws Exception {
        NSXPolicyManager nsxPolicyManager = ConfigStoreUtils.retrieveCanonicalObjectAsync(cfgStore,
                ModelKey.create(nsxPolicyManagerMK),
                NSXPolicyManager.class, ts).get();

        if (nsxPolicyManager == null || NullOrEmpty.isTrue(nsxPolicyManager.getEnforcementPoints())) {
            return Optional.absent();
        }

        // 930 is the object type of policy manager enforcement points
        for (Reference nsxtReference : nsxPolicyManager.getEnforcementPoints()) {
            if (nsxtReference.getModelKey().getObjectType() == ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT_VALUE) {
                return Optional.of(nsxtReference.getModelKey());
            }
        }
        return Optional.absent();
    }

    /**
     * The GUID combines ruleId with the manager's name, so the same rule id under two managers
     * resolves to different objects.
     */
    private RuleDataDO getNsxtRuleModelKey(ConfigStore cfgStore, ReferenceDO nsxRef) throws Exception {
        Long ruleOID = (Long) cfgStore.getObjectId(cid,
                VMwareModelUtils.getObjectGuid(ruleId, nsxRef.getName())).get();
        if (ruleOID == null) {
            return null;
        }
        return getRuleForObjectId(cfgStore, ruleOID);

    }

    /**
     * On a direct miss, only a SECONDARY manager retries with its group's primary NSX name. For
     * example, a secondary whose group names a primary resolves the rule under the primary's GUID,
     * while primary or standalone managers return null.
     */
    private RuleDataDO getRuleModelKey(ConfigStore cfgStore, ReferenceDO nsxRef) throws Exception {
        Long ruleOID = (Long) cfgStore.getObjectId(cid,
                VMwareModelUtils.getObjectGuid(ruleId, nsxRef.getName())).get();
        if (ruleOID == null) {

            NSXManager nsxManager = ConfigStoreUtils.retrieveCanonicalObject(cfgStore,
                    ModelKey.create(nsxRef.getModelKey()),
                    NSXManager.class, ts).orNull();

            if (nsxManager == null) {
                return null;
            }

            if (nsxManager.getRole() != ManagerRoleType.SECONDARY) {
                return null;
            }

            Reference groupRef = nsxManager.getNsxManagerGroup();
            if (groupRef == null) {
                return null;
            }

            NSXManagerGroupInfo group = ConfigStoreUtils.retrieveCanonicalObject(cfgStore,
                    groupRef.getModelKey(),
                    NSXManagerGroupInfo.class, ts).orNull();

            if (group == null) {
                return null;
            }

            Reference primaryNSX = group.getPrimaryNSX();
            if (primaryNSX == null) {
                return null;
            }

            ruleOID = (Long) cfgStore.getObjectId(cid,
                    VMwareModelUtils.getObjectGuid(ruleId, primaryNSX.getName())).get();

            if (ruleOID == null) {
                return null;
            }
        }
        return getRuleForObjectId(cfgStore, ruleOID);
    }

    /**
     * Reads the firewall rule first; only when that read returns null does it try a redirect rule
     * with the same object id.
     */
    private RuleDataDO getRuleForObjectId(ConfigStore cfgStore, Long ruleOID) throws Exception {
        ObjectType firewallRuleOT = getFirewallRuleOT();
        if (firewallRuleOT == null) {
            return null;
        }
        RuleDataDO ruleDataDO = ConfigStoreUtils.<RuleDataDO>retrieveDenormObjectAsync(cfgStore,
                ModelKey.create(cid, firewallRuleOT.getNumber(), ruleOID.longValue()),
                RuleDataDO.newBuilder(), ts).get();

        if (ruleDataDO == null) {
            // Non-null only for NSX and NSX_V2, so only those types attempt the redirect rule
            // read; for the others a firewall-rule miss returns null.
            ObjectType redirectRuleOT = getRedirectFirewallRuleOT();
            if (redirectRuleOT == null) {
                return null;
            }

            // 94 is the object type of NSX redirect rules
            ruleDataDO = ConfigStoreUtils.<RuleDataDO>retrieveDenormObjectAsync(cfgStore,
                    ModelKey.create(cid, ObjectType.NSX_REDIRECT_RULE_VALUE, ruleOID.longValue()),
                    RuleDataDO.newBuilder(), ts).get();

        }

        return ruleDataDO;
    }

    /**
     * Maps each supported type to the firewall rule object type used in model keys; an unsupported
     * type makes every rule lookup return null.
     */
    private ObjectType getFirewallRuleOT() {
        switch (type) {
            case NSX_V2:
            case NSX:
                return ObjectType.NSX_FIREWALL_RULE;
            case NSXT:
            case K8S:
                return ObjectType.NSXT_FIREWALL_RULE;
            case NSX_POLICY_MANAGER:
                return ObjectType.POLICYMANAGER_FIREWALL_RULE;
            case AZURE:
                return ObjectType.AZURE_FIREWALL_RULE;
            default:
                return null;
        }
    }

    private ObjectType getRedirectFirewallRuleOT() {
        switch (type) {
            case NSX_V2:
            case NSX:
                return ObjectType.NSX_REDIRECT_RULE;
            default:
                return null;
        }
    }

    /**
     * Compares cid, managerIp, ts and ruleId but not type or dpId, so two AZURE requests differing
     * only in dpId are equal. ruleId must be non-null because it is dereferenced here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RuleInfoRequest that = (RuleInfoRequest) o;

        if (cid != that.cid) return false;
        if (managerIp != that.managerIp) return false;
        if (ts != that.ts) return false;
        return ruleId.equals(that.ruleId);
    }

    @Override
    public int hashCode() {
        int result = cid;
        result = 31 * result + managerIp;
        result = 31 * result + ruleId.hashCode();
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        return result;
    }

    /**
     * Mutable result holder whose fields stay null until set by process; valid is true only when a
     * rule was found and its action parsed.
     */
    static class RuleInfo {
        ReferenceDO rule;
        ReferenceDO reportingMgr;
        FirewallAction action;
        String ruleId;
        boolean valid;
    }
}
