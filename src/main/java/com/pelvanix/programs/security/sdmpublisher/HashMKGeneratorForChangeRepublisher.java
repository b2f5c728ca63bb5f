/*
 * Works out which manager model keys a change on an entity should be republished under; most are
 * compute-manager keys. The entity is loaded at timestamp ts in its canonical or runtime form,
 * chosen by the property group name. Its manager's key is taken, or the entity's own key when it
 * has no manager. The code then branches on that key's object type. Some types map to themselves,
 * and others are looked up through VmwareUtils or PolicyManagerMappingFunctions in a read session
 * at the same ts. When no branch returns, it logs and returns a new empty mutable set.
 */
package com.pelvanix.programs.security.sdmpublisher;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ManagerGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HashMKGeneratorForChangeRepublisher {

    protected static final Logger logger = LoggerFactory.getLogger(HashMKGeneratorForChangeRepublisher.class);

    /**
     * Method to retrieve set of manager mks for change SDM remapping based on the input entity mk passed in.
     * Returns an empty set if no manager mks could be found.
     */
    public static Set<ModelKey> getMksForSDMRemapping(ConfigStore configStore, ModelKey entityMk, long ts, String propetyGroup) throws Exception {
        Optional<BaseDataEntity> entityOpt = Optional.absent();
        // The group is matched by name, and any group other than canonical or runtime leaves
        // entityOpt absent, so the result is the empty set.
        if (propetyGroup.equals(BaseCoreEntity.PropertyName._canonical.name())) {
            entityOpt = ConfigStoreUtils.retrieveCanonicalObject(configStore, entityMk, BaseDataEntity.class, ts);
        } else if (propetyGroup.equals(BaseCoreEntity.PropertyName._runtime.name())) {
            entityOpt = ConfigStoreUtils.retrieveRuntimeObject(configStore, entityMk, BaseDataEntity.class, ts);
        }
        if (entityOpt.isPresent()) {
            IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts);
            BaseDataEntity entity = entityOpt.get();
            // With no manager the entity's own key is used, so a manager entity such as a manager
            // group is resolved from itself.
            ModelKey managerMk = entity.getManager() != null ? entity.getManager().getModelKey() : entityMk;
            // Security tags map directly to their manager before any manager-type branch. This
            // check compares against the _VALUE int constant, while the later checks use
            // getNumber().
            if (entityMk.getObjectType() == ObjectType.SECURITY_TAG_VALUE) {
                return Sets.newHashSet(managerMk);
            }
            // The set of VC keys from the role infos is returned even when it is empty, so this
            // branch never reaches the "could not find" log.
            if (managerMk.getObjectType() == ObjectType.NSX_MANAGER_GROUP.getNumber()) {
                Set<ModelKey> vcMks = new HashSet<>();
                // The entity itself is expected to be the manager group here
                ManagerGroup managerGroup = (ManagerGroup) entity;
                if (managerGroup.getManagerRoleInfos() != null) {
                    managerGroup.getManagerRoleInfos().forEach(managerRoleInfo -> {
                        if (managerRoleInfo.getVcManager() != null) {
                            vcMks.add(managerRoleInfo.getVcManager().getModelKey());
                        }
                    });
                }
                return vcMks;
            } else if (managerMk.getObjectType() == ObjectType.VC_MANAGER.getNumber() || managerMk.getObjectType() == ObjectType.AWS_ACCOUNT_MANAGER.getNumber()) {
                return Sets.newHashSet(managerMk);
            } else if (managerMk.getObjectType() == ObjectType.NSX_MANAGER.getNumber()) {
                // The associated VC keys are returned as-is and do not fall through to the
                // empty-result log.
                Set<ModelKey> vcMks = new VmwareUtils(session).getAssociatedVCModelKeys(managerMk);
                return vcMks;
            } else if (managerMk.getObjectType() == ObjectType.NSXT_MANAGER.getNumber()) {
                Optional<Set<ModelKey>> vcOpt = new VmwareUtils(session).getComputeManagersFromNSXT(managerMk);
                // If the lookup is absent, control falls out of the chain to the log and the empty
                // set.
                if (vcOpt.isPresent()) {
                    return vcOpt.get();
                }

            } else if (managerMk.getObjectType() == ObjectType.NSX_POLICY_MANAGER.getNumber()) {
                Set<VCManager> vcs = new PolicyManagerMappingFunctions(session).getVCManagersForPolicy(managerMk.getCustomerId(), managerMk);
                // A null or empty result falls through to the log and the empty set instead of
                // returning an empty set here.
                if (NullOrEmpty.isFalse(vcs)) {
                    return vcs.stream().map(vc -> vc.getModelKey()).collect(Collectors.toSet());
                }

            } else if (managerMk.getObjectType() == ObjectType.PAN_MANAGER.getNumber()) {
                // For example, a PAN manager with no associated VC falls through, logs "Could not
                // find VC manager", and returns {}.
                Optional<VCManager> vcOpt = new VmwareUtils(session).getVCForPAN(managerMk);
                if (vcOpt.isPresent()) {
                    return Sets.newHashSet(vcOpt.get().getModelKey());
                }
            } else if (managerMk.getObjectType() == ObjectType.CHECKPOINT_MANAGER.getNumber() || managerMk.getObjectType() == ObjectType.CHECKPOINT_DOMAIN_MANAGER.getNumber()) {
                // Both Checkpoint manager types share the generic firewall lookup.
                Optional<Set<ModelKey>> vcOpt = new VmwareUtils(session).getVCMKsForGenericFirewall(managerMk);
                if (vcOpt.isPresent()) {
                    return vcOpt.get();
                }
            } else if (managerMk.getObjectType() == ObjectType.FORTINET_MANAGER_VALUE) {
                // The Fortinet lookup takes two hops: first the NSX keys for the entity, then the
                // union of each NSX manager's VC keys. Duplicates collapse in the HashSet.
                Set<ModelKey> nsxMks = new VmwareUtils(session).getNSXMkForFortinet(entity);
                Set<ModelKey> vcMks = new HashSet<>();
                for (ModelKey nsxMk : nsxMks) {
                    vcMks.addAll(new VmwareUtils(session).getAssociatedVCModelKeys(nsxMk));
                }
                return vcMks;
            }
        }
        // Reached when the entity is absent, when the manager type is unhandled, or when the NSXT,
        // policy, PAN or Checkpoint lookup found nothing.
        logger.info("Could not find VC manager for: {}", entityMk);
        return new HashSet<>();
    }

}
