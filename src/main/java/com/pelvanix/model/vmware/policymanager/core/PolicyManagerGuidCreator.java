package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * Guids of the policy manager model. A policy manager's guid is "POLICY_MANAGER|{host name of
 * the NSX-T manager}"; global (federation) objects are named by the federation id.
 */
public class PolicyManagerGuidCreator {

    private static final String SEPARATOR = "|";

    private static final String POLICY_MANAGER_PREFIX = "POLICY_MANAGER" + SEPARATOR;

    private static final String GLOBAL_MANAGER_PREFIX = "NSX_GLOBAL_MANAGER" + SEPARATOR;

    /**
     * @return the guid of an object of the given type with this id (a policy path) at a manager
     *         (callers pass the manager first): the guid of the entity the collector sent for it
     *         (see {@link BasePolicyCoreEntity#getObjectGuid()}), so that a policy group stored
     *         under its entity's guid is the one a runtime or an expression names by path
     */
    public static String createGuid(ObjectType objectType, String managerId, String id) {
        return VMwareModelUtils.getObjectGuid(id, managerId);
    }

    /** @return the guid of the policy manager of an NSX-T manager */
    public static String getNSXPolicyManagerGuid(String nsxtManagerHostName) {
        return POLICY_MANAGER_PREFIX + nsxtManagerHostName;
    }

    /** @return the guid of the policy manager of an on-premises NSX-T manager */
    public static String getOnPremPolicyManagerGuid(String nsxtManagerId) {
        return getNSXPolicyManagerGuid(nsxtManagerId);
    }

    /** @return the host name of the NSX-T manager in a policy manager guid */
    public static String getHostNameFromPolicyManagerGuid(String policyManagerGuid) {
        return policyManagerGuid.startsWith(POLICY_MANAGER_PREFIX)
                ? policyManagerGuid.substring(POLICY_MANAGER_PREFIX.length()) : policyManagerGuid;
    }

    /** @return the data provider (the NSX-T manager) id in a policy manager guid */
    public static String getDPIdFromPolicyManagerGuid(String policyManagerGuid) {
        return getHostNameFromPolicyManagerGuid(policyManagerGuid);
    }

    /** @return the NSX-T data provider id in a policy manager guid */
    public static String getNsxtDPIdFromPolicyManagerGuid(String policyManagerGuid) {
        return getHostNameFromPolicyManagerGuid(policyManagerGuid);
    }

    /** @return the guid of the global manager of a federation */
    public static String getGlobalManagerGuid(String federationId) {
        return GLOBAL_MANAGER_PREFIX + federationId;
    }

    /**
     * @return the guid of a global object of a federation, from its unique id; the same object
     *         reported by several local managers gets one guid
     */
    public static String getGlobalEntityGuid(String federationId, String uniqueId) {
        return federationId + SEPARATOR + uniqueId;
    }

    /** @return the guid of the entity associating a realized firewall rule id with its rule */
    public static String createRealizedFwRuleIdAssocEntityGuid(String managerId, String realizedRuleId) {
        return "RealizedFwRuleId" + SEPARATOR + managerId + SEPARATOR + realizedRuleId;
    }
}
