/*
 * Resolves an NSX virtual interface, given as a VM instance uuid plus a device key, to the stored
 * vCenter Vnic. The NSXT_BREAK_VC_DEPENDENCY feature flag picks how the VM is found. With it off,
 * a VC is found by compute manager address, or else as the first VC mapped to the policy manager
 * managerId, and the first VM associated with the uuid under that VC is taken. With it on, VMs are
 * looked up under the fixed "VM_MANAGER" id and the one isVMMatching accepts for the given fabric
 * node or policy manager is kept. The VM's guid and the device key then give the vnic guid, model
 * key and canonical Vnic. Null is returned when a lookup comes up empty, and other failures are
 * wrapped in RuntimeException.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;

public class VifToVnicMapper {
    private final Logger logger;
    private final IReadSession session;
    private final SessionUtils sessionUtils;
    private final IEntityAssociationService entityAssociationService;
    private final VmwareUtils vmwareUtils;
    private final PolicyManagerMappingFunctions policyManagerMappingFunctions;
    /**
     * The NSX manager id is used only for the policy-manager fallback and in log messages.
     */
    private final String managerId;

    /**
     * Every helper is built once on the one session passed in; the caller chooses the logger.
     */
    public VifToVnicMapper(String managerId, ISession session, Logger logger) {
        this.managerId = managerId;
        this.session = session;
        this.logger = logger;
        this.sessionUtils = new SessionUtils(session);
        this.entityAssociationService = new EntityAssociationService(session);
        this.vmwareUtils = new VmwareUtils(session);
        this.policyManagerMappingFunctions = new PolicyManagerMappingFunctions(session);
    }

    /**
     * Returns the canonical Vnic, or null when no VC, VM, VM guid or vnic model key is found;
     * fnOrPolicyManager matters only when the feature flag is on.
     */
    public Vnic getVnicForVif(int customerId, String computeManager, String vmInstanceUuid, String deviceKey, IEntity fnOrPolicyManager) {
        try {
            logger.info("Getting Vnic for customerId={}, computeManager={}, vmInstanceUuid={}, deviceKey={}", customerId, computeManager, vmInstanceUuid, deviceKey);
            // Used as is only on the flag-on path; the flag-off path replaces it with the found
            // VC's manager id.
            String vcManagerId = "VM_MANAGER";
            Reference vmRef = null;
            PolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
            // Read on every call from the config store, so a flag change takes effect without
            // rebuilding this mapper.
            boolean breakVcDependency = FeatureManager.createFrom(policyManager).isFeatureEnabled(customerId, ObjectInfo.FeatureType.NSXT_BREAK_VC_DEPENDENCY);
            if (!breakVcDependency) {
                // orNull turns an absent result into null, so the fallback below can test for it.
                VCManager vc = vmwareUtils.getVCByIPorFQDN(customerId, computeManager).orNull();

                // if vc == null then check if this is from VMC policy manager.
                if (vc == null) {
                    logger.info("Did not find vc for managerId={}. Checking if it is VMC PolicyManager.", managerId);
                    // The fallback goes by this mapper's managerId, not by computeManager.
                    Set<VCManager> vcs = policyManagerMappingFunctions.getVCManagersForPolicy(customerId, managerId);
                    if (NullOrEmpty.isFalse(vcs)) {
                        // If several VCs are mapped, the one the set's iterator returns first is
                        // used.
                        vc = vcs.iterator().next();
                    }
                }

                if (vc == null) {
                    logger.warn("Unable to retrieve VC Manager from computeManager={}", computeManager);
                    return null;
                }
                vcManagerId = vc.getManagerId();
                Set<Reference> associatedEntities = entityAssociationService.getAssociatedReferences(customerId, vmInstanceUuid, ObjectType.VM, vcManagerId);
                if (NullOrEmpty.isTrue(associatedEntities)) {
                    logger.warn("Unable to get associated VM Reference for vmInstanceUuid={}", vmInstanceUuid);
                    return null;
                }
                // The flag-off path does not tell duplicates apart; the first associated VM is
                // taken.
                vmRef = associatedEntities.iterator().next();
            } else {
                Set<Reference> associatedEntities = entityAssociationService.getAssociatedReferences(customerId, vmInstanceUuid, ObjectType.VM, vcManagerId);
                if (NullOrEmpty.isTrue(associatedEntities)) {
                    logger.warn("Unable to get associated VM Reference for vmInstanceUuid={}", vmInstanceUuid);
                    return null;
                }
                Iterator<Reference> entityItr = associatedEntities.iterator();
                // Every candidate is checked, and the first match is kept. Example: with three
                // references where the second and third match, the second is kept and the third
                // only logs an error.
                while (entityItr.hasNext()) {
                    Reference currentVM = entityItr.next();
                    // The candidate count lets a lone VM be accepted without graph lookups when
                    // the identifier is not a fabric node.
                    if (isVMMatching(currentVM, fnOrPolicyManager, associatedEntities.size())) {
                        if (null != vmRef) {
                            logger.error("For two VMs the UUID and Host IP information Matches, VMMK {} UUID {}", vmRef.getModelKey(), vmInstanceUuid);
                        } else {
                            vmRef = currentVM;
                        }
                    }
                }
            }
            if (null == vmRef) {
                logger.info("Unable to match the VM {}", vmInstanceUuid);
                return null;
            }
            // Blocks on the config store; only the first guid for the VM's object id is used.
            Iterable<String> vmGuids = session.getConfigStore().getObjectGUIDForId(customerId, vmRef.getModelKey().getObjectId()).get();
            if (NullOrEmpty.isTrue(vmGuids)) {
                logger.warn("Unable to find vmGuids for VM={}", vmRef.getModelKey());
                return null;
            }

            // The vnic guid is derived from the VM guid and the device key, so a wrong device key
            // gives a guid with no model key.
            String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(vmGuids.iterator().next(), deviceKey);

            ModelKey vnicMk = sessionUtils.getModelKey(customerId, vnicGuid, ObjectType.VNIC);
            if (vnicMk == null) {
                logger.warn("Unable to find vnicMk for vnicGuid={}", vnicGuid);
                return null;
            }
            return (Vnic) session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception e) {
            logger.error("Unable to find vnic for customer={}, computeManager={}, vmInstanceUuid={}, deviceKey={}", customerId, computeManager, vmInstanceUuid, deviceKey);
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides whether a candidate VM belongs to the given identifier. A null identifier never
     * matches. A fabric node matches the VM's host by FQDN or IP. Otherwise a single candidate
     * always matches, and among several the VM's manager must list the identifier's model key
     * among its associated managers.
     */
    public boolean isVMMatching(Reference vmRef, IEntity fnOrPolicyManager, int sameUUIDVMcount) {
        if (null == fnOrPolicyManager) {
            logger.error("Null Identifier passs for the VM , MK {} duplicateVMCount {}", vmRef.getModelKey().getKey(), sameUUIDVMcount);
            return false;
        }
        EntityUtils entityUtils = new EntityUtils();
        // A new model graph on this mapper's session is built on every call and used for the
        // related-object lookups below.
        ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        // 809 is the object type of an NSX-T fabric node
        if (ObjectType.NSXT_FABRIC_NODE_VALUE == fnOrPolicyManager.getModelKey().getObjectType()) {
            HostData host = (HostData) entityUtils.getRelatedObject(modelGraph, vmRef.getModelKey(), VirtualMachineData.FieldsEnum.HOST.getFieldName(), HostData.class);
            // A VM with no related host never matches a fabric node.
            return null != host && (doesFQDNMatch(host, ( NSXTFabricNode ) fnOrPolicyManager) || doesIPMatch(host, ( NSXTFabricNode ) fnOrPolicyManager));
        } else if (sameUUIDVMcount == 1) {
            return true;
        } else {
            // Follows the VM's "manager" field to its VC; no VC means no match.
            VCManager vcManager = (VCManager) entityUtils.getRelatedObject(modelGraph, vmRef.getModelKey(), "manager", VCManager.class);
            if (null == vcManager) {
                logger.info("couldn't fetch the VC Manger for the VM {}", vmRef.getModelKey().getKey());
                return false;
            }
            // Matches by model key equality, so only the identifier's key is compared.
            return vcManager.getAssociatedManagers().stream().anyMatch(associatedManager -> associatedManager.getModelKey().equals(fnOrPolicyManager.getModelKey()));
        }
    }

    /**
     * Both names must be non-empty. The FQDN must equal the host name ignoring case, or start with
     * it plus a dot. Example: host "esx01" matches "esx01.example.com" but not
     * "esx011.example.com", since the dot must follow.
     */
    private boolean doesFQDNMatch(HostData hostData, NSXTFabricNode prevfFn) {
        return NullOrEmpty.isFalse(prevfFn.getFqdn())
                && NullOrEmpty.isFalse(hostData.getOSHostName())
                && (prevfFn.getFqdn().equalsIgnoreCase(hostData.getOSHostName())
                || prevfFn.getFqdn().toLowerCase().startsWith(hostData.getOSHostName().toLowerCase() + '.'));
    }

    /**
     * True if any of the node's addresses equals the host's primary IP ignoring case; a node with
     * no addresses never matches.
     */
    private boolean doesIPMatch(HostData host, NSXTFabricNode fn) {
        return fn.getIpAddresses().stream().anyMatch(ip -> ip.getIpAddress().equalsIgnoreCase(host.getPrimaryIpAddress()));
    }

}
