/*
 * Resolves the links between vCenter managers, NSX policy managers and their enforcement points by
 * reading canonical entities through one read session. The policy manager for a VC is found by
 * loading every policy manager of the customer and taking the first whose vCenter references
 * contain the VC's reference. The reverse direction loads the VC references held on a policy
 * manager. Overloads that take a string id build a GUID or Reference and delegate to the Reference
 * or ModelKey overload. The VC-to-enforcement-point lookup chains the VC-to-policy-manager search
 * with the policy-manager-to-enforcement-point fetch, and each lookup that finds nothing logs and
 * returns null or an empty set.
 */
package com.pelvanix.programs.store.vmware.vcpolicymanagermappings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is common class with utility functions.
 */
public class PolicyManagerMappingFunctions {

    private static final Logger logger = LoggerFactory.getLogger(PolicyManagerMappingFunctions.class.getName());

    private final IReadSession session;
    private final SessionUtils sessionUtils;

    public PolicyManagerMappingFunctions(IReadSession session) {
        this.session = session;
        // SessionUtils wraps the same session, so lookups by GUID and lookups by model key read
        // from one source.
        this.sessionUtils = new SessionUtils(session);
    }

    /**
     * The string overload first reads the VC to check its SDDC type. A non-VMC VC, or one that is
     * not stored, returns null before any policy managers are scanned.
     */
    public NSXPolicyManager getPolicyManagerForVMCVCenter(int customerId, String vcManagerId) throws Exception {
        Preconditions.checkNotNull(vcManagerId);
        if (!isVMCVCManager(customerId, vcManagerId)) {
            logger.info(
                    "VC Manager {} for customer id {} is not a VMC VC and hence not associated with Policy Manager",
                    vcManagerId, customerId);
            return null;
        }

        // Builds a VC_MANAGER-typed reference so that it passes the type check in the Reference
        // overload and can be compared with the vCenter references stored on each policy manager.
        Reference vcRef = sessionUtils.createRef(customerId, vcManagerId, ObjectType.VC_MANAGER);
        NSXPolicyManager policyManager = getPolicyManagerForVMCVCenter(customerId, vcRef);
        if (policyManager == null) {
            logger.warn("No Policy Manager found for VCenter {} for customer {}", vcManagerId,
                    customerId);
            return null;
        }
        logger.info("Found Policy Manager {} for VCenter {} for customer {}",
                new Object[] { policyManager.getModelKey(), vcManagerId, customerId });
        return policyManager;
    }

    /**
     * Look up the policy manager object for given VC Manager.
     */
    public NSXPolicyManager getPolicyManagerForVMCVCenter(int customerId, Reference vcRef) throws Exception {
        // A reference of any other object type fails the Guava check with an
        // IllegalArgumentException rather than returning null.
        Preconditions.checkNotNull(vcRef, "VC Manager reference cannot be null");
        Preconditions.checkArgument(vcRef.getModelKey().getObjectType() == ObjectType.VC_MANAGER_VALUE,
                "Object type is not equal to VC Manager object type");

        // Each call loads the keys of all the customer's policy managers and then every entity.
        // The cost grows with the number of policy managers, because the search is a linear scan.
        Iterable<ModelKey> pmMks = session.getAllModelKeys(customerId, ObjectType.NSX_POLICY_MANAGER,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(pmMks)) {
            logger.info("No Policy Managers found for VMC VCenter {} for customer {}", vcRef.getModelKey(), customerId);
            return null;
        }

        Iterable<NSXPolicyManager> policyManagers = sessionUtils.<NSXPolicyManager>getEntities(pmMks, BaseCoreEntity.PropertyName._canonical.name())
                .get();

        if (NullOrEmpty.isTrue(policyManagers)) {
            logger.warn("No Policy manager exists for VCenter with key {} for customer {}", vcRef.getModelKey(),
                    customerId);
            return null;
        }

        // The first policy manager whose vCenter set contains vcRef is returned. If several list
        // the same VC, the result depends on the order in which getEntities yields them. If none
        // match, the method returns null.
        for (NSXPolicyManager policyManager : policyManagers) {
            if (!policyManager.getVCenters().contains(vcRef)) {
                continue;
            }
            logger.info("Found Policy Manager {} for VCenter {}, for customer {}",
                    new Object[] { policyManager.getModelKey(), vcRef.getModelKey(), customerId });
            return policyManager;
        }

        return null;
    }

    /**
     * Look up Virtual Centers for a given policy manager id.
     */
    public Set<VCManager> getVCManagersForPolicy(int customerId, String policyManagerId) throws Exception {
        Preconditions.checkNotNull(policyManagerId);
        // The raw policy manager id is turned into a storage GUID, which is then fetched together
        // with the NSX_POLICY_MANAGER type.
        PolicyManagerGuidCreator creator = new PolicyManagerGuidCreator();
        String pmGuid = creator.getNSXPolicyManagerGuid(policyManagerId);

        NSXPolicyManager policyManager = (NSXPolicyManager) sessionUtils
                .get(customerId, pmGuid, ObjectType.NSX_POLICY_MANAGER,
                        BaseCoreEntity.PropertyName._canonical.name())
                .get();

        if (policyManager == null) {
            logger.info("No Policy Manager found with id {} for customer {}", policyManagerId, customerId);
            return Collections.emptySet();
        }

        // The VC references are converted to model keys for one batch fetch. On success the
        // entities are copied into a new HashSet, and an empty result gives an empty set.
        Set<ModelKey> mks = Reference.toModelKeys(policyManager.getVCenters());
        Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(mks, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NullOrEmpty.isTrue(vcManagers)) {
            logger.warn("No VC Managers configured for Policy Manager {}, customer{}", policyManagerId, customerId);
            return Collections.emptySet();
        }

        logger.info("No VC Manager configured for Policy Manager {}, customer {}", policyManagerId, customerId);
        return Sets.newHashSet(vcManagers);
    }

    /**
     * Look up Virtual Centers for a given policy manager model key.
     */
    public Set<VCManager> getVCManagersForPolicy(int customerId, ModelKey pmMk) throws Exception {
        // Same resolution as the id overload, but it starts from a model key, so no GUID is
        // derived.
        NSXPolicyManager policyManager = (NSXPolicyManager) session.get(pmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (policyManager == null) {
            logger.info("No Policy Manager found with id {} for customer {}", pmMk, customerId);
            return Collections.emptySet();
        }

        Set<ModelKey> mks = Reference.toModelKeys(policyManager.getVCenters());
        Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(mks, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NullOrEmpty.isTrue(vcManagers)) {
            logger.warn("No VC Managers configured for Policy Manager {}, customer{}", pmMk, customerId);
            return Collections.emptySet();
        }

        logger.info("Found VC Managers {} configured for Policy Manager {}, customer {}",
                new Object[] { mks, pmMk, customerId });
        return Sets.newHashSet(vcManagers);
    }

    /**
     * Check if VC is a VMC VC
     */
    public boolean isVMCVCManager(int customerId, String vcManagerId) throws Exception {
        VCManager vcManager = (VCManager) sessionUtils.get(customerId, vcManagerId, ObjectType.VC_MANAGER,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // A VC counts as VMC only when its SDDC type equals VMC. Calling equals on the constant
        // makes a null SDDC type give false, and a VC that is not stored also gives false.
        return vcManager == null ? false : VCenterSddcType.VMC.equals(vcManager.getSddcType());
    }

    /**
     * Lookup enforcement point associated with given Policy Manager.
     */
    public PolicyManagerEnforcementPoint getEnforcementPointForPolicyInVMC(int customerId, String policyManagerId)
            throws Exception {
        Preconditions.checkNotNull(policyManagerId);
        PolicyManagerGuidCreator creator = new PolicyManagerGuidCreator();
        String pmGuid = creator.getNSXPolicyManagerGuid(policyManagerId);
        // Wraps the derived GUID in a policy-manager reference so that the Reference overload does
        // the actual lookup.
        Reference pmRef = sessionUtils.createRef(customerId, pmGuid, ObjectType.NSX_POLICY_MANAGER);
        return getEnforcementPointForPolicyInVMC(customerId, pmRef);
    }

    /**
    * Lookup enforcement point associated with given Policy Manager.
    */
    public PolicyManagerEnforcementPoint getEnforcementPointForPolicyInVMC(int customerId, Reference pmRef) throws InterruptedException, ExecutionException {
        ModelKey pmMk = pmRef.getModelKey();
        NSXPolicyManager policyManager = (NSXPolicyManager) session.get(pmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (policyManager == null) {
            logger.info("No Policy Manager found with id {} for customer {}", pmRef.getModelKey(), customerId);
            return null;
        }

        // A null or empty enforcement-point list returns null before the batch fetch is attempted.
        if(NullOrEmpty.isTrue(policyManager.getEnforcementPoints())) {
            logger.info("Enforcement points not found for Policy Manager {} for customer {}", pmRef.getModelKey(), customerId);
            return null;
        }

        // The enforcement-point references are turned into model keys and loaded in one call.
        Set<ModelKey> enforcementPointMks = Reference.toModelKeys(policyManager.getEnforcementPoints());
        Iterable<PolicyManagerEnforcementPoint> enforcementPoints = sessionUtils.<PolicyManagerEnforcementPoint>getEntities(enforcementPointMks,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NullOrEmpty.isTrue(enforcementPoints)) {
            logger.info("No Enforcement point found for Policy Manager {} for customer {}", pmRef.getModelKey(),
                    customerId);
            return null;
        }

        // Only one enforcement point is returned. When a policy manager has several, the one
        // chosen is whichever getEntities yields first.
        return enforcementPoints.iterator().next();
    }

    public PolicyManagerEnforcementPoint getEnforcementPointForVMCVCenter(int customerId, String vcManagerId)
            throws Exception {

        // Wraps the VC id in a VC_MANAGER reference so the Reference overload, which enforces that
        // type, can be reused.
        Reference vcRef = sessionUtils.createRef(customerId, vcManagerId, ObjectType.VC_MANAGER);
        return getEnforcementPointForVMCVCenter(customerId, vcRef);
    }

    public PolicyManagerEnforcementPoint getEnforcementPointForVMCVCenter(int customerId, Reference vcManagerRef)
            throws Exception {
        // Unlike the string overload of getPolicyManagerForVMCVCenter, this path does not check
        // the VMC SDDC type. It relies only on the policy manager scan.
        NSXPolicyManager policyManager = getPolicyManagerForVMCVCenter(customerId, vcManagerRef);

        if (policyManager == null) {
            return null;
        }

        // A new policy-manager reference is built from the found manager's GUID and type and
        // passed to the Reference overload, which reads the manager again before following its
        // enforcement points.
        Reference pmRef = sessionUtils.createRef(customerId, policyManager.getObjectGuid(),
                ObjectType.NSX_POLICY_MANAGER);
        PolicyManagerEnforcementPoint ep = getEnforcementPointForPolicyInVMC(customerId, pmRef);

        return ep;
    }
}
