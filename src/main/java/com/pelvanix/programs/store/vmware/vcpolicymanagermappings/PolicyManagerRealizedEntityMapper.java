/*
 * Translates NSX policy realization records and NSX-T entity types into storage References. Two
 * static tables drive the translation. One maps realization type strings to the NSX-T object type
 * whose GUID is built from the realization-specific id and the manager id. The other maps an NSX-T
 * object type to a policy object type whose GUID is built from the on-prem policy manager GUID and
 * a policy path. Types missing from either table are logged and give null, the batch method drops
 * those nulls, and the customer id fixed at construction goes on every Reference.
 */
package com.pelvanix.programs.store.vmware.vcpolicymanagermappings;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntities;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class/mapper is used to translate Policy Manager policy entities to VMware entities.
 */
public class PolicyManagerRealizedEntityMapper {
    private static final Logger logger = LoggerFactory.getLogger(PolicyManagerRealizedEntityMapper.class.getName());

    private final int customerId;
    private final SessionUtils sessionUtils;

    /**
     * The keys are the exact type strings from the realization record. The HashMap lookup is
     * case-sensitive, so "RealizedGroup" maps to NSGROUP but "realizedgroup" is unsupported.
     */
    private static Map<String, ObjectType> realizedEntityTypeToOT = new HashMap<>();
    private static Map<ObjectType, ObjectType> nsxtToPolicyOT = new HashMap<>();

    static {
        realizedEntityTypeToOT.put("RealizedGroup", ObjectType.NSGROUP);
        realizedEntityTypeToOT.put("RealizedIPSet", ObjectType.NSXT_IPSET);
        realizedEntityTypeToOT.put("RealizedFirewallRule", ObjectType.NSXT_FIREWALL_RULE);
        realizedEntityTypeToOT.put("RealizedLogicalRouterPort", ObjectType.ROUTER_INTERFACE);
    }

    static {
        nsxtToPolicyOT.put(ObjectType.NSXT_L2_NETWORK, ObjectType.POLICYMANAGER_SEGMENT);
        nsxtToPolicyOT.put(ObjectType.NSGROUP, ObjectType.POLICY_GROUPS);
        // LOGICAL_ROUTER maps to itself, so the policy reference keeps the NSX-T type while its
        // GUID is built by the policy GUID creator under the on-prem policy manager.
        nsxtToPolicyOT.put(ObjectType.LOGICAL_ROUTER, ObjectType.LOGICAL_ROUTER);
    }

    public PolicyManagerRealizedEntityMapper(int customerId, ISession session) {
        this.customerId = customerId;
        this.sessionUtils = new SessionUtils(session);
    }

    public Set<Reference> getRealizedEntityReferences(PolicyManagerRealizedEntities realizedEntities, String managerId) {
        // A null container or an empty entity list gives an empty set without any per-entity work.
        if (realizedEntities == null || NullOrEmpty.isTrue(realizedEntities.getEntitiesList())) {
            return Collections.emptySet();
        }

        // Collecting into a set merges references that Reference equality treats as equal.
        // Entities whose type is not supported are skipped.
        Set<Reference> realizedEntityRefs = Sets.newHashSet();
        for (PolicyManagerRealizedEntity realizedEntity : realizedEntities.getEntitiesList()) {
            Reference ref = getRealizedEntityReference(realizedEntity, managerId);
            if (ref != null) {
                realizedEntityRefs.add(ref);
            }
        }
        return realizedEntityRefs;
    }

    public Reference getRealizedEntityReference(PolicyManagerRealizedEntity realizedEntity, String managerId) {
        // A type missing from the table is logged with its intent path, and null is returned. For
        // example, a type "RealizedSegment" is not among the four mapped keys.
        if (!realizedEntityTypeToOT.containsKey(realizedEntity.getType())) {
            logger.error("Unsupported entity type {} found for manager {} entity {}",
                    realizedEntity.getType(), managerId, realizedEntity.getIntentPath());
            return null;
        }

        ObjectType ot = realizedEntityTypeToOT.get(realizedEntity.getType());
        // The GUID combines the mapped NSX-T type, the realization-specific id and the manager id,
        // so the same realized id under two managers yields two different references.
        String guid = NSXTGuidCreator.createGuid(ot, realizedEntity.getRealizationSpecificId(), managerId);
        return sessionUtils.createRef(customerId, guid, ot);
    }

    public Reference getPolicyEntityReference(ObjectType nsxtEntityType, String nsxtManagerId, String policyPath) {
        if (!nsxtToPolicyOT.containsKey(nsxtEntityType)) {
            logger.error("Unsupported entity type {} found for manager {} policy path {}",
                    nsxtEntityType, nsxtManagerId, policyPath);
            return null;
        }

        // The on-prem policy manager GUID is derived from the NSX-T manager id, and the policy
        // entity GUID is nested under it together with the policy path.
        String onPremPolicyGuid = PolicyManagerGuidCreator.getOnPremPolicyManagerGuid(nsxtManagerId);
        PolicyManagerGuidCreator guidCreator = new PolicyManagerGuidCreator();
        ObjectType policyEntityType = nsxtToPolicyOT.get(nsxtEntityType);
        // A null policy path gives null with no log entry, unlike an unsupported type, which is
        // logged.
        if (policyPath != null) {
            String policyEntityGuid = guidCreator.createGuid(policyEntityType, onPremPolicyGuid, policyPath);
            return sessionUtils.createRef(customerId, policyEntityGuid, policyEntityType);
        }

        return null;
    }
}
