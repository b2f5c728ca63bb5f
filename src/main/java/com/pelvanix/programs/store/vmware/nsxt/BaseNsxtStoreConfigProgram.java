/*
 * Shared base for NSX-T store programs built on the generic store program. It turns off
 * vendor-object storage, builds manager references, and keeps per-customer feature flags in fields
 * that the load methods fill from the feature manager. It also batches child deletions into
 * inventory-change SDMs of bounded size and resolves the realized policy entity of an NSX-T object
 * from its "policyPath" tag, emitting a reference SDM when needed.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.Tag;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerRealizedEntityMapper;
import com.pelvanix.storage.common.ConfigKey;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class BaseNsxtStoreConfigProgram<E extends BaseNsxtCoreEntity>
      extends GenericStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Upper bound on references per delete SDM; for example 120 references produce three SDMs
     * holding 50, 50 and 20.
     */
    private static final int MAX_MEMBERS_IN_SDM = 50;
    /**
     * Each flag stays false until its load method runs.
     */
    protected boolean enableNsxCloud = false;

    boolean enableKvm = false;
    boolean enableBm = false;
    boolean breakVcDependency = false;
    boolean enableNSXTFederation = false;



    /**
     * Answers false for every NSX-T program; storeVendorEntity below is left empty to match.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected void storeVendorEntity(BaseNsxtCoreEntity baseNsxtCoreEntity, String propertyName,
                                     long timestamp, ConfigKey configKey) {
        // Not storing vendor: NSXTEntity
    }

    @Override
    protected BaseNsxtCoreEntity createCoreEntityInstance() {
        return new BaseNsxtCoreEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    /**
     * The manager id is reduced to its hostname, which serves as both the guid and the name of the
     * NSXT_MANAGER reference.
     */
    @Override
    protected Reference getManagerRef(final BaseNsxtCoreEntity newObj,
                                      final int customerId) {
        NSXTEntity vendorObject = newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId,
                ObjectType.NSXT_MANAGER, managerId);
    }

    Reference getNSXTLogicalSwitchRef(String lsId, String managerId, int customerId) {
        return sessionUtils.createRef(customerId,
                new GenericGuid(lsId, managerId).getGuid(),
                ObjectType.NSXT_LOGICAL_SWITCH);
    }

    /**
     * Load NSX Cloud feature flag from FeatureManager
     */
    protected void loadNsxCloudFeatureFlag() {
        // The flag is looked up with customer id 0 rather than a caller's customer.
        this.enableNsxCloud = featureManager.isFeatureEnabled(0,
                ObjectInfo.FeatureType.NSXT_NSX_CLOUD);
    }

    /**
     * Loads the bare-metal, KVM, NSX Cloud and break-VC-dependency flags; the federation flag is
     * not among them and needs its own loadFederationFlag call.
     */
    protected void loadFeatureFlags(int customerId) {
        loadBaremetalFlag(customerId);
        loadKvmFlag(customerId);
        loadNsxCloudFeatureFlag();
        loadBreakVcDependencyFlag(customerId);
    }

    protected void loadFederationFlag(int customerId) {
        enableNSXTFederation = featureManager.isFeatureEnabled(customerId,
                ObjectInfo.FeatureType.NSXT_FEDERATION);
    }

    protected void loadKvmFlag(int customerId) {
        enableKvm = featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.KVM);
    }

    protected void loadBaremetalFlag(int customerId) {
        enableBm = featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BAREMETAL);
    }

    protected void loadBreakVcDependencyFlag(int customerId) {
        breakVcDependency  = featureManager.isFeatureEnabled(customerId,
                ObjectInfo.FeatureType.NSXT_BREAK_VC_DEPENDENCY);
    }

    /**
     * Both K8S checks answer true for any customer without consulting the feature manager.
     */
    protected boolean loadK8SFeatureFlag(int customerId) {
        return true;
    }

    protected boolean isK8SPathFeatureEnabled(int customerId) {
        return true;
    }


    void generateDeleteSDMs(final List<SelfDescribingMessageDO> sdms, final ModelKey mk,
                            final Set<Reference> toBeDeleted) {
        // Null or empty input adds nothing to sdms.
        if (!NullOrEmpty.isFalse(toBeDeleted)) {
            return;
        }
        // partitionNum becomes a suffix on the key of mk so each batch has its own id; a key k
        // with 120 references gives k_0, k_1 and k_2.
        int partitionNum = 0;
        // One delete SDM per partition of at most MAX_MEMBERS_IN_SDM references
        for (List<Reference> members : Lists.partition(Lists.newArrayList(toBeDeleted), MAX_MEMBERS_IN_SDM)) {
            // Model keys are gathered into a set, so references sharing a key count once, and
            // which batch a reference lands in follows the iteration order of toBeDeleted.
            Set<String> mksToDelete = members.stream().
                    map(sr -> sr.getModelKey().getKey()).
                    collect(Collectors.toSet());

            // The SDM names this program's class as its source.
            sdms.add(inventoryUtils.getInventoryChangeSDM(mk.getCustomerId(),
                    this.
                            getClass().
                            getName(),
                    mksToDelete, String.format("%s_%d", mk.getKey(), partitionNum++)));
            logger.info("Child entities to be deleted for: {}, members: {}",
                    mk, mksToDelete);
        }
    }


    /**
     * Get the policy referenceRefs from tags
     */
    protected Set<Reference> getAssociatedPolicyRefs(int customerId,
                                                     String managerId,
                                                     List<Tag> tags,
                                                     Reference nsxtEntityRef,
                                                     String fieldToSet,
                                                     String hashKey,
                                                     List<SelfDescribingMessageDO> sdms) throws Exception {
        // Returns an empty set when no tag has scope policyPath or when no realized policy entity
        // matches that path.
        String policyEntityPath = getPolicyPath(tags);
        if (policyEntityPath == null) {
            return Collections.emptySet();
        }

        PolicyManagerRealizedEntityMapper entityMapper = new PolicyManagerRealizedEntityMapper(customerId, session);
        // The NSX-T object's own type selects which kind of policy entity is looked up for the
        // path.
        Reference policyEntityRef = entityMapper.
                getPolicyEntityReference(ObjectType.valueOf(nsxtEntityRef.getModelKey().getObjectType()),
                        managerId, policyEntityPath);
        if (policyEntityRef == null) {
            return  Collections.emptySet();
        }
        // Delegates with the single policy reference, the program's currentTime and the caller's
        // sdms list, which the utility may append to.
        return NSXTSdmUtils.generateGenericReferenceSDMIfNeeded(customerId,
                sessionUtils, nsxtEntityRef.getModelKey(),
                fieldToSet, Sets.newHashSet(policyEntityRef),
                hashKey, currentTime, sdms);
    }

    /**
     * Returns the tag of the first tag whose scope is exactly "policyPath", or null for null,
     * empty or unmatched tags.
     */
    protected String getPolicyPath(List<Tag> tags) {
        // Get the policy path
        if (NullOrEmpty.isFalse(tags)) {
            for (Tag tag: tags) {
                if ("policyPath".equals(tag.getScope())) {
                    return tag.getTag();
                }
            }
        }
        return null;
    }
}
