/*
 * Turns a policy manager entity from a data provider into the canonical NSXPolicyManager config
 * object, filling in name, FQDN, vendor, IP, linked vCenters, firewall references and SDDC type.
 * transform drives the work: it decodes the Base64 protobuf of associated entities, then calls
 * helpers that link an on-prem policy manager to its NSX-T manager, reconcile federation
 * membership, and resolve vCenters either from the NSX-T manager or from the listed compute
 * managers. Side effects meant for other programs are appended as self-describing messages to the
 * caller's sdms list, while changed entities are returned. The helpers read and write the same
 * NSXPolicyManager instance, so transform runs them only after loading it.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerAssociatedEntities;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.EntityManagerAssociation;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vrni.datasource.IVMCNSXManagerDataSource;
import com.pelvanix.model.vrni.datasource.PolicyManagerDataSource;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.NSXGlobalEntitiesReferenceMapper;
import com.pelvanix.programs.store.vmware.management.EntityManagerAssociationProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;

/**
 * Config store program for the policy manager entity itself; configStore, session, sessionUtils,
 * featureManager, inventoryUtils, logger and currentTime are not declared here and come from the
 * base class.
 */
public class NSXPolicyManagerStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {
    /**
     * Returns the updated NSXPolicyManager last in the list, preceded by a PolicyManagerDataSource
     * only when a VMC cloud provider type had to be filled in; any failure is logged and rethrown
     * unchecked, so no partial list is returned.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        logger.info("NSXPolicyManagerStoreConfigProgram.transform invoked");
        PolicyManagerEntity entity = (PolicyManagerEntity) newObj.getVendorObject();
        String policyManagerGuid = getGuidCreator().getNSXPolicyManagerGuid(entity.getManagerId());
        try {
            // Fetched by GUID; fields not set below, such as the federation id and site that
            // handleFederation reads, keep whatever this object already holds.
            NSXPolicyManager policyManager = (NSXPolicyManager) (Object) ConfigStoreUtils.getOrCreateCanonicalObject(
                    configStore, policyManagerGuid, customerId, "com.pelvanix.model.core.NSXPolicyManager.config",
                    NSXPolicyManager.class, currentTime);
            // Only the first associated entity is read; its value is the Base64 text of a
            // serialized PolicyManagerAssociatedEntities message. An empty list makes get(0)
            // throw, which the catch block rethrows.
            KeyValue kv = (KeyValue) entity.getAssociatedEntities().get(0);
            PolicyManagerAssociatedEntities associatedEntities = PolicyManagerAssociatedEntities
                    .parseFrom(Base64.decodeBase64(kv.getValue()));
            policyManager.setName(associatedEntities.getHostname());
            policyManager.setFqdn(associatedEntities.getFqdn());
            VendorInfo managerInfo = new VendorInfo();
            managerInfo.setVendor(VendorType.getNormalizedVendorName(getVendorType()));
            policyManager.setManagerInfo(managerInfo);

            // The IP is set only when present; a missing IP leaves any earlier value on the
            // object.
            if (NullOrEmpty.isFalse(associatedEntities.getIpAddress())) {
                // Prefix length 32 marks a single host address.
                IpAddress ipAddress = IpAddress.create(associatedEntities.getIpAddress(), 32,
                        IPAddressType.ENDPOINT);
                policyManager.setIpAddress(ipAddress);
            }

            // The two flags come from different sources: the VC-dependency flag is evaluated
            // through a FeatureManager built from the system-properties PolicyManager, the
            // federation flag through the featureManager field.
            PolicyManager systemPolicyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
            boolean breakVcDependency = FeatureManager.createFrom(systemPolicyManager).isFeatureEnabled(customerId,
                    ObjectInfo.FeatureType.NSXT_BREAK_VC_DEPENDENCY);
            boolean federationFeatureFlag = featureManager.isFeatureEnabled(customerId,
                    ObjectInfo.FeatureType.NSXT_FEDERATION);

            // Map the NSX Policy Manager to NSX-T Manager
            addNSXManagerPolicyManagerMapping(entity, policyManager, associatedEntities, customerId, policyManagerGuid, sdms);

            // Federation state is reconciled only while the flag is on; with it off, a stored
            // federation id and site are left untouched.
            if(federationFeatureFlag) {
                handleFederation(entity, policyManager, associatedEntities, customerId, sdms);
            }

            Set<Reference> vcRefs = getAssociatedVCenters(customerId, entity, policyManagerGuid, associatedEntities,
                    breakVcDependency);

            // Sets.difference is a view of the vCenters stored on the object that are absent from
            // the new set; for stored {A,B} and new {B,C} it holds {A}, and A gets a REMOVE
            // association. It is consumed here, before setVCenters replaces the stored set.
            Set<Reference> diff = Sets.difference(policyManager.getVCenters(), vcRefs);
            if (!diff.isEmpty()) {
                addManagerAssociationSdms(customerId, diff,
                        sessionUtils.createRef(customerId, policyManagerGuid, ObjectType.NSX_POLICY_MANAGER), sdms,
                        currentTime, EntityManagerAssociation.EntityManagerAssociationOperation.REMOVE);
            }

            policyManager.setVCenters(vcRefs);

            // Both firewall GUIDs derive from the policy manager GUID, so every run produces the
            // same two references and the set is replaced rather than merged.
            String firewallGuid = GuidUtils.getNSXPolicyManagerFirewallConfigGuid(policyManagerGuid);
            String gatewayFirewallGuid = GuidUtils.getNSXPolicyManagerGatewayFirewallConfigGuid(policyManagerGuid);
            Reference firewallRef = sessionUtils.createRef(customerId, firewallGuid, ObjectType.POLICYMANAGER_FIREWALL);
            Reference gatewayFirewallRef = sessionUtils.createRef(customerId, gatewayFirewallGuid,
                    ObjectType.POLICYMANAGER_FIREWALL);
            policyManager.setFirewalls(Sets.newHashSet(firewallRef, gatewayFirewallRef));
            // valueOf throws on an sddcType string with no matching constant, which aborts the
            // transform through the catch block.
            policyManager.setSddcType(PolicyManagerSddcType.valueOf(entity.getSddcType()));
            List<IEntity> entities = new ArrayList<>();
            // The data source is updated only for VMC SDDCs that report a cloud provider type; an
            // unknown provider name makes valueOf throw.
            if (NullOrEmpty.isFalse(entity.getCloudProviderType())) {
                IVMCNSXManagerDataSource.CloudProviderType cloudProviderType = IVMCNSXManagerDataSource.CloudProviderType
                        .valueOf(entity.getCloudProviderType());
                if (PolicyManagerSddcType.VMC == PolicyManagerSddcType.valueOf(entity.getSddcType())) {
                    IEntity pmDataSource = updateCloudProviderTypeInDataSource(customerId, policyManagerGuid,
                            cloudProviderType);
                    if (pmDataSource != null) {
                        entities.add(pmDataSource);
                    }
                }
            }
            // Clears the single firewall field; only the two-element firewalls set stays on the
            // object.
            policyManager.setFirewall(null);
            logger.info("Transformed NSX Policy Manager entity for customer id {} and manager id {}", customerId,
                    entity.getManagerId());

            // ADD is sent for every current vCenter, including ones that were already associated
            // before this run.
            addManagerAssociationSdms(customerId, vcRefs,
                    sessionUtils.createRef(customerId, policyManagerGuid, ObjectType.NSX_POLICY_MANAGER), sdms,
                    currentTime, EntityManagerAssociation.EntityManagerAssociationOperation.ADD);
            entities.add(policyManager);
            return entities;
        } catch (Exception e) {
            logger.error("Error transforming policy manager DTO. {}", entity.getEntityId(), e);
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
            // a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * For on-prem SDDCs only, records the NSX-T manager found by the policy manager's hostname as
     * an associated manager, both on the object and through an ADD association SDM. Nothing
     * happens when that NSX-T manager is not yet stored, and lookup errors are logged without
     * failing the transform.
     */
    private void addNSXManagerPolicyManagerMapping(PolicyManagerEntity entity, NSXPolicyManager policyManager,
                                                   PolicyManagerAssociatedEntities associatedEntities, int customerId,
                                                   String policyManagerGuid, List<SelfDescribingMessageDO> sdms) {

        if (!PolicyManagerSddcType.ONPREM.equals(PolicyManagerSddcType.valueOf(entity.getSddcType()))) {
            return;
        }

        // The NSX-T manager id is the hostname extracted from the policy manager's hostname, the
        // same way the other helpers locate that NSX-T manager.
        String nsxtManagerId = CommonUtils.extractHostname(associatedEntities.getHostname());
        Reference nsxtmanagerRef = sessionUtils.createRef(customerId, nsxtManagerId, ObjectType.NSXT_MANAGER);

        try {
            // A link to an NSX-T manager that does not exist is skipped; it is attempted again the
            // next time this entity is transformed.
            if (!sessionUtils.checkEntityExistence(nsxtmanagerRef)) {
                logger.info("NSXT Manager {} doesn't exists yet. policy: {}", nsxtManagerId, policyManagerGuid);
                return;
            }
            policyManager.addAssociatedManager(nsxtmanagerRef);
            // The SDM names the NSX-T manager as the entity and this policy manager as its
            // associated manager, the reverse of addManagerAssociationSdms, where the vCenter is
            // the entity.
            sdms.add(EntityManagerAssociationProgram.generateManagerAssociationSDM(customerId,
                this.getClass().getName(), nsxtmanagerRef.getModelKey(),
                Lists.newArrayList(sessionUtils.createRef(customerId, policyManagerGuid,
                    ObjectType.NSX_POLICY_MANAGER).getModelKey()),session.getSessionInitTime(),nsxtManagerId,
                EntityManagerAssociation.EntityManagerAssociationOperation.ADD));
        } catch (Exception e) {
            logger.warn("Failed to fetch nsxt manager for nsxtManagerId: {}, policymanager {}, customerId: {}",
                nsxtManagerId, entity.getEntityId(), customerId, e);
        }
    }

    /**
     * Keeps federation data on an on-prem policy manager in step with the incoming federation id.
     * With an id present it stores it and, when the stored NSX-T manager holds a different id,
     * sends an overwrite of that field. With no id but one stored on the object, it treats the
     * manager as off-boarded and clears the id, site and references. Every branch returns without
     * throwing; lookup failures are only logged.
     */
    private void handleFederation(PolicyManagerEntity entity, NSXPolicyManager policyManager,
            PolicyManagerAssociatedEntities associatedEntities, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Federation is only handled for ONPREM
        if (!PolicyManagerSddcType.ONPREM.equals(PolicyManagerSddcType.valueOf(entity.getSddcType()))) {
            return;
        }

        if(NullOrEmpty.isFalse(associatedEntities.getFederationId())) {
            policyManager.setFederationId(associatedEntities.getFederationId());
            String nsxtManagerId = CommonUtils.extractHostname(associatedEntities.getHostname());

            try {
                // get() blocks on the asynchronous lookup; an exception from it lands in the catch
                // below.
                NSXTManager nsxtManager = (NSXTManager) sessionUtils.get(customerId, nsxtManagerId,
                        ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (nsxtManager != null) {
                    FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateDataToOverwrite("federationId",
                            associatedEntities.getFederationId());
                    // The overwrite is sent only when the ids differ, e.g. incoming "f1" against
                    // stored null or "f0"; equal ids produce no SDM.
                    if(! associatedEntities.getFederationId().equals(nsxtManager.getFederationId())) {
                        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(nsxtManager.getModelKey().getKey(),
                                Lists.newArrayList(fieldUpdateData), customerId, nsxtManagerId,
                                session.getSessionInitTime()));
                        logger.info("Generating generic reference mapper on NSXT Manager's federaton-id {}, " +
                            "policy fedid {}, nsxtManager: {} and PolicyManager: {}",
                            nsxtManager.getFederationId(), associatedEntities.getFederationId(),
                            nsxtManager.getModelKey(), policyManager.getModelKey());
                    }
                    return;
                } else {
                    logger.info("NSXT Manager {} doesn't exists yet. Federation id: {}, policy: {}", nsxtManagerId,
                        associatedEntities.getFederationId(), policyManager.getModelKey());
                    return;
                }
            } catch (Exception e) {
                logger.warn("Faled to fetch nsxt manager for nsxtManagerId: {}, policymanager {}, customerId: {}",
                    nsxtManagerId, entity.getEntityId(), customerId, e);
                return;
            }
        } else {
            // An empty incoming id while the object still holds one means the manager has left the
            // federation; both empty means nothing changes.
            if(NullOrEmpty.isFalse(policyManager.getFederationId())) {
                // Removal of the policy manager from the federation
                logger.info("The policy manager {} is off boarded from the federation {}, site: {}. Removing references.", policyManager.getModelKey(), policyManager.getFederationId(), policyManager.getSite());

                // The old id is kept before clearing because it names the global manager GUID and
                // tags the delete and reference SDMs below.
                String gbmId = policyManager.getFederationId();
                policyManager.setFederationId(null);
                // A site delete SDM is generated only when a site is linked, after which the link
                // is dropped.
                if (policyManager.getSite() != null) {
                    // Generate site delete sdm
                    sdms.add(inventoryUtils.generateDeleteSDM(policyManager.getSite().getModelKey(),
                            NSXGlobalEntitiesReferenceMapper.class.getName(), gbmId));
                    policyManager.setSite(null);
                }
                // Generate reference removal on the global manager & policy manager
                Reference gmRef = sessionUtils.createRef(customerId, PolicyManagerGuidCreator.getGlobalManagerGuid(gbmId),
                    ObjectType.NSX_GBL_MANAGER);
                // Removes this policy manager's key from the global manager's policyManagers
                // field.
                SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(gmRef.getModelKey(),
                    Lists.newArrayList(policyManager.getModelKey()), customerId, "policyManagers", session,
                    gbmId, FieldUpdateData.ActionTypeEnum.REMOVE, "com.pelvanix.model.update.nsxGlobalEntityFieldRef");
                sdms.add(sdm);
                String nsxtManagerId = CommonUtils.extractHostname(associatedEntities.getHostname());
                try {
                    NSXTManager nsxtManager = (NSXTManager) sessionUtils.get(customerId, nsxtManagerId,
                            ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (nsxtManager != null) {
                        // The NSX-T manager's federationId and site fields are removed only when
                        // it still carries a federation id; otherwise no SDM is needed.
                        if(NullOrEmpty.isFalse(nsxtManager.getFederationId())) {
                            // Removes the federation id and site from the NSXT Manager
                            FieldUpdateData fieldUpdateData =
                                GenericReferenceUtils.createFieldUpdateDataToRemove("federationId");
                            FieldUpdateData siteFieldUpdateData =
                                GenericReferenceUtils.createFieldUpdateDataToRemove("site");
                            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(nsxtManager.getModelKey().getKey(),
                                    Lists.newArrayList(fieldUpdateData, siteFieldUpdateData), customerId, nsxtManagerId, session.getSessionInitTime()));
                            logger.info("Generating generic reference mapper to remove federation id: {} " +
                                "on NSXT Manager  nsxtManager: {} and PolicyManager: {}", nsxtManager.getFederationId(),
                                nsxtManager.getModelKey(), policyManager.getModelKey());
                        }
                        return;
                    } else {
                        logger.info("NSXT Manager {} doesn't exists yet. Federation id: {}, policy: {}", nsxtManagerId,
                            associatedEntities.getFederationId(), policyManager.getModelKey());
                        return;
                    }
                } catch (Exception e) {
                    logger.warn("Faled to fetch nsxt manager for nsxtManagerId: {}, policymanager {}, customerId: {}",
                        nsxtManagerId, entity.getEntityId(), customerId, e);
                    return;
                }
            } // else Nothing to do
        }
    }

    /**
     * Picks the vCenter source. With the break-VC-dependency flag on and an on-prem SDDC, the
     * vCenters come from the NSX-T manager matching the hostname; otherwise they are resolved from
     * the compute managers listed in the associated entities. A missing NSX-T manager yields an
     * empty set, which makes transform send REMOVE for every previously stored vCenter.
     */
    private Set<Reference> getAssociatedVCenters(int customerId, PolicyManagerEntity entity, String policyManagerGuid,
            PolicyManagerAssociatedEntities associatedEntities, boolean breakVcDependency) throws Exception {
        Set<Reference> vcRefs = new HashSet<>();
        if (breakVcDependency
                && PolicyManagerSddcType.ONPREM.equals(PolicyManagerSddcType.valueOf(entity.getSddcType()))) {
            String nsxtManagerId = CommonUtils.extractHostname(associatedEntities.getHostname());
            NSXTManager nsxtManager = (NSXTManager) sessionUtils.get(customerId, nsxtManagerId, ObjectType.NSXT_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxtManager == null) {
                logger.error("NSX-T Manager couldn't be fetched for managerId - {}.", nsxtManagerId);
            } else {
                vcRefs = VmwareUtils.getVCRefsForNSXTManager(nsxtManager);
            }
        } else {
            vcRefs = getAssociatedVCentersFromAssociatedEntities(customerId, policyManagerGuid,
                    associatedEntities.getComputeManagersList());
        }
        return vcRefs;
    }

    /**
     * Resolves each listed IP or FQDN to a stored VCManager and returns references to the ones
     * found. Unresolved entries are logged and skipped, so three entries with one unknown give two
     * references. A null or empty list returns an immutable empty set.
     */
    private Set<Reference> getAssociatedVCentersFromAssociatedEntities(int customerId, String managerId,
            List<String> associatedVCs) throws Exception {

        if (NullOrEmpty.isTrue(associatedVCs)) {
            return Collections.emptySet();
        }

        Set<Reference> vcRefs = Sets.newHashSet();
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        for (String associatedVcIp : associatedVCs) {
            VCManager vc = vmwareUtils.getVCByIPorFQDN(customerId, associatedVcIp).orNull();
            if (vc != null) {
                vcRefs.add(Reference.createRef(vc.getModelKey(), null));
            } else {
                logger.error("Did not find vc for ip {} for customerId {} and policy manager {}", associatedVcIp,
                        customerId, managerId);
            }
        }

        return vcRefs;
    }

    /**
     * Builds one SDM carrying one EntityManagerAssociation payload per vCenter. Each payload has
     * the vCenter key as the entity and the policy manager key as the associated manager, and all
     * payloads share the given operation. The hash key is the fixed string VCManager.
     */
    private void addManagerAssociationSdms(int cid, Set<Reference> vcRefs, Reference policyManagerRef,
            List<SelfDescribingMessageDO> sdms, long timestamp,
            EntityManagerAssociation.EntityManagerAssociationOperation operation) {
        // Build the SDM for management association program

        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        sdmBuilder.setType("com.pelvanix.model.change.EntityManagerAssociationUpdate");
        sdmBuilder.setSourceId(this.getClass().getName());
        sdmBuilder.setTimestamp(timestamp);
        sdmBuilder.setCustomerId(cid);
        sdmBuilder.setHashKey("VCManager");
        for (Reference vcRef : vcRefs) {
            com.pelvanix.model.denormalized.EntityManagerAssociation.Builder builder = com.pelvanix.model.denormalized.EntityManagerAssociation
                    .newBuilder();
            builder.setType(operation);
            builder.setEntityMK(vcRef.getModelKey().getKey());
            builder.addAssociatedManagerMKs(policyManagerRef.getModelKey().getKey());
            sdmBuilder.addPayloads(builder.build().toByteString());
        }
        // The SDM is appended even when vcRefs is empty, in which case it carries no payloads.
        sdms.add(sdmBuilder.build());
    }

    /**
     * Sets the cloud provider type on the policy manager's data source, found by the DP id taken
     * from the GUID, and returns it for saving. Returns null when the data source is missing or
     * already has a provider type, so an existing value is never overwritten and transform adds
     * nothing.
     */
    private IEntity updateCloudProviderTypeInDataSource(int customerId, String policyManagerGuid,
            IVMCNSXManagerDataSource.CloudProviderType cloudProviderType) throws ExecutionException,
            InterruptedException {
        String dpId = PolicyManagerGuidCreator.getDPIdFromPolicyManagerGuid(policyManagerGuid);

        // Get policy manager data source first
        PolicyManagerDataSource policyManagerDataSource = (PolicyManagerDataSource) sessionUtils
                .get(customerId, dpId, ObjectType.POLICY_MGR_DATA_SOURCE,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        if (policyManagerDataSource == null) {
            logger.error("PolicyManagerDataSource with DP ID {} is null", dpId);
            return null;
        }

        if (policyManagerDataSource.getCloudProviderType() != null) {
            // CloudProviderType is already set on the data source
            return null;
        }

        policyManagerDataSource.setCloudProviderType(cloudProviderType);
        return policyManagerDataSource;
    }
}
