/*
 * Shared base for store programs that map NSX policy manager vendor entities into core entities.
 * Vendor entities are not stored, and transform itself yields no entities. Its only effect is
 * rebuilding sessionUtilsProxy, which createFederationObject depends on, so transform has to run
 * before any federation object is created. The other helpers build the manager reference, read
 * associated key/value pairs, parse domain and tier paths and create global federation entities.
 * They also append messages to a caller's sdms list: custom events built around an anchor entity,
 * or inventory deletes in batches.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VMCApiMigrationService;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public abstract class BaseNsxPolicyStoreConfigProgram
        extends GenericStoreConfigProgram<BasePolicyCoreEntity> {

    /**
     * Set afresh on each transform call from the vendor object's SDDC type; null until the first
     * call.
     */
    protected PolicyManagerSessionUtilsProxy sessionUtilsProxy;

    /** Batch of 50 members to generate a delete SDM */
    private static final int MAX_MEMBERS_IN_SDM = 50;

    /**
     * Captures the segment after /domains/ up to the next slash, so a trailing slash is required:
     * /infra/domains/default/groups/g1 gives default, while /infra/domains/default gives no match.
     */
    private static final String DOMAIN_ID_REGEX = "/domains/([^/]*)/";

    /**
     * Matches a tier segment such as tier-0s or tier-1s under /infra or /global-infra plus the id
     * after it; for /infra/tier-1s/gw1/locale-services/ls the whole match is /infra/tier-1s/gw1.
     */
    private static final String TIERLR_ID_REGEX = "(/global-infra|/infra)/tier-([0|1]s)/([^/]*)";

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Paired with the empty storeVendorEntity below, so the raw vendor entity is not
        // persisted.
        return false;
    }

    // vendor entity is not stored
    @Override
    protected void storeVendorEntity(BasePolicyCoreEntity entity, String propertyName,
            long timestamp, ConfigKey key) {
        return;
    }

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        // A new proxy per call, tied to the SDDC type of this vendor object, so later helper calls
        // use the type of the most recently transformed entity.
        this.sessionUtilsProxy =
                new PolicyManagerSessionUtilsProxy(configStore, sessionUtils,
                        newObj.getVendorObject().getSddcType(),
                        new VMCApiMigrationService(session), logger);

        return new ArrayList<>();
    }

    @Override
    protected BasePolicyCoreEntity createCoreEntityInstance() {
        return new BasePolicyCoreEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }


    @Override
    protected Reference getManagerRef(BasePolicyCoreEntity newObj, int customerId) {
        PolicyManagerEntity vendorObject = newObj.getVendorObject();
        // Only the hostname extracted from the manager id feeds the policy manager guid and the
        // reference name.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        String pmGuid = getGuidCreator().getNSXPolicyManagerGuid(managerId);
        return sessionUtils.createRefWithName(customerId, pmGuid,
                ObjectType.NSX_POLICY_MANAGER, managerId);
    }

    protected PolicyManagerGuidCreator getGuidCreator() {
        return new PolicyManagerGuidCreator();
    }


    /**
     * Returns null for a null or empty list; otherwise every value whose key equals key, in list
     * order with duplicates kept, which may be an empty list.
     */
    protected List<String> getAssociatedEntityValue(List<KeyValue> associatedEntities, String key) {
        if (NullOrEmpty.isTrue(associatedEntities)) {
            return null;
        }
        return associatedEntities.stream().filter(kv -> kv.getKey().equals(key))
                .map(KeyValue::getValue).collect(Collectors.toList());
    }


    /**
     * Yields an empty list when the manager has no SDDC, else a list holding only that SDDC's
     * model key.
     */
    protected List<ModelKey> getSddcFromVmcNsxManager(NSXPolicyManager nsxPolicyManager) {
        List<ModelKey> vmcSddcMk = new ArrayList<>();

        if (null != nsxPolicyManager.getSddc()) {
            vmcSddcMk.add(nsxPolicyManager.getSddc().getModelKey());
        }
        return vmcSddcMk;
    }

    protected boolean loadFederationFlag(int customerId) {
        // Reads the federation feature switch for this customer, with false as the default value.
        return policyManager.getSystemValue(customerId,
                IPolicyManager.NAMESPACE.FEATURES.value,
                IPolicyManager.PROPERTY.ENABLE_NSXT_FEDERATION.value, false);
    }


    /**
     * Appends at most one custom event message for baseDataEntity. It returns early when the
     * anchor entity, the manager key or the manager object cannot be found, and any exception is
     * logged as a warning rather than thrown.
     */
    public void generateCustomEventSdm(BaseDataEntity baseDataEntity, int customerId,
            ObjectType anchorEntityOt, ObjectType eventOt, CustomEventInfo.OperationType operationType,
            List<SelfDescribingMessageDO> sdms) {
        try {
            Long id = session.getConfigStore()
                    .getOrCreateObjectIdWithStatus(customerId,
                            baseDataEntity.getObjectGuid()).get()
                    .getLeft();

            // The entity's own model key wins; the id looked up above is used only when that key
            // is null, paired with anchorEntityOt.
            ModelKey anchorEntityMk =
                    null != baseDataEntity.getModelKey() ? baseDataEntity.getModelKey()
                            : ModelKey.create(customerId, anchorEntityOt, id);


            IEntity anchorEntity = session
                    .get(anchorEntityMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (null == anchorEntity) {
                logger.info("Skip opening event as anchor entity {} is not available yet",
                        anchorEntityMk);
                return;
            }

            ModelKey nsxPolicyManagerMK = baseDataEntity.getManager().getModelKey();

            if (null == nsxPolicyManagerMK) {
                logger.info(
                        "Skip opening event as NSX Policy Manager of anchor entity {} is not available yet ",
                        anchorEntityMk);
                return;
            }

            NSXPolicyManager nsxPolicyManager =
                    ((NSXPolicyManager) session.get(nsxPolicyManagerMK,
                            BaseCoreEntity.PropertyName._canonical.name()).get());

            if (null == nsxPolicyManager) {
                logger.info(
                        "Skip opening event as NSX Policy Manager {} of anchor entity {} is not available yet",
                        nsxPolicyManagerMK, anchorEntityMk);
                return;
            }

            List<ModelKey> relatedEntitiesMk = new ArrayList<>();

            relatedEntitiesMk.addAll(getRelatedEntitiesMk(baseDataEntity, nsxPolicyManager));

            sdms.add(NSXTSdmUtils.createCustomEventSDM(eventOt, anchorEntityMk, relatedEntitiesMk,
                    nsxPolicyManagerMK, operationType, session.getSessionInitTime()));

        } catch (Exception e) {
            logger.warn(
                    "Getting exception while creating Advertised Subnets Failed Event for Anchor Entity type {} customer Id {} for ",
                    anchorEntityOt, customerId, e);
        }
    }

    /**
     * Hook for subclasses; the base version yields an empty list, so the event then carries no
     * related entities.
     */
    public List<ModelKey> getRelatedEntitiesMk(BaseDataEntity baseDataEntity,
            NSXPolicyManager nsxPolicyManager) throws Exception {
        // Override in derived class to fill the data
        return new ArrayList<>();
    }

    /**
     * Returns the value of the first pair whose key matches, or null when none does; unlike
     * getAssociatedEntityValue it keeps only one value.
     */
    protected static String getAssociatedValue(String key, PolicyManagerEntity entity) {
        for (KeyValue kv : entity.getAssociatedEntities()) {
            if (kv.getKey().equals(key)) {
                return kv.getValue();
            }
        }
        return null;
    }

    /**
     * Builds the global counterpart of a local entity from the FEDERATION_ID associated value and
     * the unique_id field of the JSON response. Returns null when either is missing or when lookup
     * or creation fails; otherwise returns the fetched or created entity carrying the local name,
     * with the unique id as vendor id.
     */
    protected IEntity createFederationObject(int customerId,
            IEntity localEntity,
            PolicyManagerEntity policyManagerEntity,
            JsonObject jsonResponse,
            ObjectType objectType,
            Logger logger) {

        String federationId = getAssociatedValue("FEDERATION_ID", policyManagerEntity);
        String uniqueId = CommonUtils.getAsString(jsonResponse, "unique_id");

        if (NullOrEmpty.isTrue(federationId) || NullOrEmpty.isTrue(uniqueId)) {
            logger.info(
                    "We don't have enough details to create global entities. FederationId: {}, uniqueId: {}"
                            + "policy group: {} and manager: {}, objectType: {}",
                    federationId, uniqueId, localEntity.getModelKey(),
                    localEntity.getManager().getModelKey().getKey(), objectType.name());
            return null;
        }

        String guid = PolicyManagerGuidCreator
                .getGlobalEntityGuid(federationId, uniqueId);
        String gmGuid = PolicyManagerGuidCreator.getGlobalManagerGuid(federationId);

        Reference globalManagerRef = sessionUtilsProxy.createRef(customerId,
                gmGuid, ObjectType.NSX_GBL_MANAGER);
        BaseDataEntity globalEntity = null;
        try {
            globalEntity = (BaseDataEntity) sessionUtilsProxy.getOrCreateObject(customerId,
                    guid, objectType, BaseCoreEntity.PropertyName._canonical.name());
            globalEntity.setName(localEntity.getName());
            globalEntity.setVendorId(uniqueId);

            NSXGlobalManager globalManager = (NSXGlobalManager) sessionUtils
                    .get(customerId, PolicyManagerGuidCreator
                            .getGlobalManagerGuid(federationId),
                            ObjectType.NSX_GBL_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.name())
                    .get();

            // The manager is set only when the global manager object already exists for this
            // federation; otherwise the global entity is returned with its manager left as it was.
            if (globalManager != null) {
                globalManagerRef = Reference.createCanonicalRefWithName(globalManager);
                globalEntity.setManager(globalManagerRef);
            }

            return globalEntity;
        } catch (Exception e) {
            // Failures are logged and turned into a null result, so callers must handle null here
            // as well as for missing ids.
            logger.error(
                    "Failed to create global group. FederationId: {}, uniqueId: {},"
                            + " policy group: {} and manager: {}, objectType: {}, ",
                    federationId, uniqueId, localEntity.getModelKey(),
                    localEntity.getManager().getModelKey(), objectType.name(),
                    e);
            return null;
        }
    }


    /**
     * Adds inventory change SDMs that delete the given references, in batches of
     * MAX_MEMBERS_IN_SDM members each.
     */
    void generateDeleteSDMs(List<SelfDescribingMessageDO> sdms, ModelKey mk,
            Set<Reference> toBeDeleted) {
        // A null or empty toBeDeleted adds nothing. For 120 references the partitions hold 50, 50
        // and 20, and their messages are tagged with the key of mk plus _0, _1 and _2.
        if (NullOrEmpty.isFalse(toBeDeleted)) {

            int partitionNum = 0;
            for (List<Reference> members : Lists.partition(Lists.newArrayList(toBeDeleted),
                    MAX_MEMBERS_IN_SDM)) {

                // Collected into a set, so references sharing a model key become one entry.
                Set<String> mksToDelete = members
                        .stream()
                        .map(sr -> sr.getModelKey().getKey())
                        .collect(Collectors.toSet());
                sdms.add(inventoryUtils.getInventoryChangeSDM(mk.getCustomerId(),
                        this.getClass().getName(),
                        mksToDelete, String.format("%s_%d", mk.getKey(), partitionNum++)));

                logger.info("Child entities to be deleted for: {}, members: {}", mk, mksToDelete);

            }
        }
    }

    /**
     * Generic function to parse domain id from the path sample path:{@code
     * /infra/domains/{domain-id}/groups/group1} sample path:{@code
     * /infra/domains/{domain-id}/security-policies/sp1}
     */
    protected String getDomainFromPath(String path) {

        // Compiled on every call; find returns the first /domains/ segment in the path.
        Pattern pattern = Pattern.compile(DOMAIN_ID_REGEX);
        Matcher matcher = pattern.matcher(path);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Generic function to parse the tier path from the scope id
     */
    public String getTierIdFromScopeId(String path) {

        Pattern pattern = Pattern.compile(TIERLR_ID_REGEX);
        Matcher matcher = pattern.matcher(path);

        if (matcher.find()) {
            // Group 0 is the whole match, the tier path up to and including its id, not just the
            // id captured in group 3.
            return matcher.group(0);
        }

        return null;
    }

}
