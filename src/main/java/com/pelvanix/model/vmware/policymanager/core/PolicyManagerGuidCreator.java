package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.aws.AWSUtils;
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
     * @return the guid of an object of the given type with this id at a manager (callers pass the
     *         manager, or for AWS objects the account, first). A policy object (an id that is a
     *         policy path) takes the guid of the entity the collector sent for it (see
     *         {@link BasePolicyCoreEntity#getObjectGuid()}), so that e.g. a policy group stored
     *         under its entity's guid is the one a runtime or an expression names by path; an AWS
     *         object seen from VMC (a transit gateway attachment, a VPC) takes the guid the AWS
     *         programs store it under, so that the VMC programs read and name those objects
     */
    public static String createGuid(ObjectType objectType, String managerId, String id) {
        if (objectType.name().startsWith("AWS_")) {
            return AWSUtils.getAWSEntityGuid(managerId, objectType, id);
        }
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
