/*
 * Computes the security group hierarchy for one manager and writes derived links back onto groups,
 * IP sets and security tags. processByType resets the per-run fields. It then loads every group in
 * parallel and, under a lock, fills a child map (group to its direct group, IP set and tag
 * members) and a parent map (member to the groups containing it). Later parallel passes only read
 * these maps: groups get transitive children, ancestors, IP sets, tags and direct parents, while
 * IP sets and tags get direct parents and ancestors. When requested, exclusion marks are spread to
 * every ancestor group and saved through SGExclusionStore.
 */
package com.pelvanix.programs.groups;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.SecurityTag;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityHierarchyProcessor {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private final ISession session;

  private Set<ModelKey> sgMks;
  /**
   * Key is a group; value holds its direct members of group, IP set or security tag type.
   */
  private Map<ModelKey, Set<Reference>> childrenMap;
  /**
   * Key is any member of those types; value holds canonical references to each group that lists it
   * as a member.
   */
  private Map<ModelKey, Set<Reference>> parentsMap;
  private Set<ModelKey> ipSetMks;
  private Set<ModelKey> securityTagMks;
  /**
   * Holds groups with their own excluded members, later widened to every group that contains one
   * of them at any depth.
   */
  private Set<ModelKey> securityGrpsWithExclusion;
  private boolean computeSGWithExclusion;
  private int customerId;
  private final ListeningExecutorService executor;

  public SecurityHierarchyProcessor(ISession session, ListeningExecutorService executor) {
    this.session = session;
    this.executor = executor;
  }

  /**
   * The maps are rebuilt on every call. Each later pass reads them only after the first pass's
   * batch completes.
   */
  public void processByType(ModelKey managerMk, Set<ModelKey> sgMks, boolean computeSGWithExclusion) {
    logger.info("Security hierarchy computation started for manager {}", managerMk);

    Stopwatch stopwatch = Stopwatch.createStarted();
    this.computeSGWithExclusion = computeSGWithExclusion;
    this.sgMks = sgMks;
    this.customerId = managerMk.getCustomerId();
    childrenMap = new HashMap<>();
    parentsMap = new HashMap<>();
    ipSetMks = new HashSet<>();
    securityTagMks = new HashSet<>();
    securityGrpsWithExclusion = new HashSet<>();

    // Pass one, populate the children and parents maps
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (ModelKey mk : sgMks) {
      batchOperation.submit(() -> {
        IEntity entity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (entity != null) {
          // Both map updates run under one lock because the plain HashMap and HashSet fields are
          // shared by all load tasks.
          synchronized (this) {
            populateChildrenMap(entity);
            populateParentsMap(entity);
          }
        }
      });
    }
    // The hierarchy passes need complete maps, so this batch must finish before any traversal
    // starts.
    batchOperation.complete();

    // Pass two, calculate all ancestors and all children
    logger.info("Starting updateSecurityGroupHierarchy");
    updateSecurityGroupHierarchy();

    // for ipsets we only need to populate ancestors and parents
    logger.info("Starting updateIPSet");
    // IP set and tag keys are only known after pass one, which collected them from group members.
    updateIPSet();

    // for security tags we only need to populate ancestors and parents
    logger.info("Starting updateSecurityTags");
    updateSecurityTags();

    if (computeSGWithExclusion) {
      updateAndStoreSGsWithExclusion(managerMk);
    }

    stopwatch.stop();
    logger.info("Security hierarchy computation completed for manager {}. Took {} millis", managerMk,
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  private void updateIPSet() {
    BatchOperation batchOperation = new BatchOperation(executor, logger);

    for (ModelKey mk : ipSetMks) {
      batchOperation.submit(() -> {
        try {
          IEntity ipsetEntity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (ipsetEntity != null) {
            IPSet ipSet = (IPSet) ipsetEntity;

            ModelKey ipsetMk = ipSet.getModelKey();

            // An entry always exists here, because pass one also recorded every collected IP set
            // key as a child in the parent map.
            Set<Reference> parentSGs = parentsMap.get(ipsetMk);
            ipSet.setParentSecurityGroups(parentSGs);

            // Each entity gets a fresh visited set, so traversals in concurrent tasks never share
            // mutable state.
            Set<Reference> ancestors = getAllAncestors(ipsetMk, new HashSet<>());
            ipSet.setAllAncestors(ancestors);

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ipSet, DebugContext.create(getClass().getCanonicalName()));
          }

        } catch (Exception e) {
          logger.error("Error while updating ipsets", e);
        }
      });

    }

    batchOperation.complete();
  }

  private void updateSecurityTags() {
    BatchOperation batchOperation = new BatchOperation(executor, logger);

    for (ModelKey mk : securityTagMks) {
      batchOperation.submit(() -> {
        try {
          IEntity stEntity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (stEntity != null) {
            SecurityTag securityTag = (SecurityTag) stEntity;

            ModelKey stMk = securityTag.getModelKey();

            Set<Reference> parentSGs = parentsMap.get(stMk);
            securityTag.setDirectSecurityGroups(parentSGs);

            Set<Reference> ancestors = getAllAncestors(stMk, new HashSet<>());
            securityTag.setAllAncestors(ancestors);

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), securityTag, DebugContext.create(getClass().getCanonicalName()));
          }

        } catch (Exception e) {
          logger.error("Error while updating security tags", e);
        }
      });

    }

    batchOperation.complete();
  }

  private void populateParentsMap(IEntity e) {
    // Only group entities reach here, since the loaded keys come from the group inventories.
    SecurityGroup parentSG = (SecurityGroup) e;
    for (Reference childRef : parentSG.getMembers()) {
      if (isSecurityGroupMember(childRef.getModelKey().getObjectType())) {
        Set<Reference> parents = parentsMap.get(childRef.getModelKey());
        if (parents == null) {
          parentsMap.put(childRef.getModelKey(), new HashSet<>());
        }
        logger.debug("Adding SG {} as parent of SG {}", parentSG.getModelKey(), childRef.getModelKey());
        parentsMap.get(childRef.getModelKey()).add(Reference.createCanonicalRef(parentSG));
        // This only marks a parent when the child was already marked earlier in the load order;
        // updateSGExclusion later completes the upward spread.
        if (securityGrpsWithExclusion.contains(childRef.getModelKey())) {
          securityGrpsWithExclusion.add(parentSG.getModelKey());
        }
      }
    }
  }

  /**
   * Example: A contains B, and B contains C, which has excluded members. The set starts as {C}.
   * Walking from C adds B, and walking from B adds A, giving {A, B, C}.
   */
  private void updateAndStoreSGsWithExclusion(ModelKey managerMk) {
    // Must iterate over a copy since we are adding to the set at the same time. Not doing this will result in
    // concurrent modification exceptions.
    Set<ModelKey> sgsWithDirectExclusion = new HashSet<>(securityGrpsWithExclusion);
    Set<ModelKey> visitedMks = new HashSet<>();
    for (ModelKey sgMk : sgsWithDirectExclusion) {
      updateSGExclusion(sgMk, visitedMks);
    }
    logger.info("Size of security groups containing excluded members for managerMk {} is {}", managerMk,
        securityGrpsWithExclusion.size());
    SGExclusionStore sgExclStore = new SGExclusionStore(session.getConfigStore());
    sgExclStore.storeSGsWithExcludedMembers(managerMk, securityGrpsWithExclusion);
  }

  /**
   * The visited set is shared across all starting groups, so each group's parents are expanded
   * once and a membership cycle cannot recurse forever.
   */
  private void updateSGExclusion(ModelKey sgMkWithExcl, Set<ModelKey> visitedMks) {
    if (visitedMks.contains(sgMkWithExcl)) {
      return;
    }
    visitedMks.add(sgMkWithExcl);
    Set<Reference> parentRefs = parentsMap.get(sgMkWithExcl);
    if (NullOrEmpty.isFalse(parentRefs)) {
      parentRefs.forEach(parentRef -> {
        securityGrpsWithExclusion.add(parentRef.getModelKey());
        updateSGExclusion(parentRef.getModelKey(), visitedMks);
      });
    }
  }

  private void populateChildrenMap(IEntity e) {
    SecurityGroup securityGroup = (SecurityGroup) e;

    // An entry is created even when no member qualifies, leaving that group with an empty child
    // set.
    Set<Reference> members = childrenMap.get(e.getModelKey());
    if (members == null) {
      members = new HashSet<>();
      childrenMap.put(e.getModelKey(), members);
    }

    for (Reference reference : securityGroup.getMembers()) {
      int objectType = reference.getModelKey().getObjectType();

      if (isSecurityGroupMember(objectType)) {
        members.add(reference);
      }

      // IP set and tag keys are gathered here so that updateIPSet and updateSecurityTags know
      // which entities to rewrite.
      if (VmwareUtils.isIPSetType(objectType)) {
        ipSetMks.add(reference.getModelKey());
      }

      // 99 is the security tag object type
      if (objectType == ObjectType.SECURITY_TAG_VALUE) {
        securityTagMks.add(reference.getModelKey());
      }
    }

    // A group is marked only when exclusion tracking is on for this run and its exclude list is
    // non-empty.
    if (computeSGWithExclusion && NullOrEmpty.isFalse(securityGroup.getExcludeMembers())) {
      securityGrpsWithExclusion.add(securityGroup.getModelKey());
    }

  }

  private void updateSecurityGroupHierarchy() {
    BatchOperation batchOperation = new BatchOperation(executor, logger);

    for (ModelKey mk : sgMks) {
      batchOperation.submit(() -> {
        try {
          IEntity sgEntity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (sgEntity != null) {
            SecurityGroup securityGroup = (SecurityGroup) sgEntity;

            ModelKey sgMk = securityGroup.getModelKey();

            // Child references include IP sets and tags at any depth, since the child map stores
            // them; the two filters below pick them out.
            Set<Reference> allChildGroups = getAllChildGroups(sgMk, new HashSet<>());
            Set<Reference> allAncestors = getAllAncestors(sgMk, new HashSet<>());

            securityGroup.setAllChildGroups(allChildGroups);
            securityGroup.setAllIPSets(Sets.newHashSet(Iterables.filter(allChildGroups,
                reference -> VmwareUtils.isIPSetType(reference.getModelKey().getObjectType()))));
            securityGroup.setAllSecurityTags(Sets.newHashSet(Iterables.filter(allChildGroups,
                reference -> reference.getModelKey().getObjectType() == ObjectType.SECURITY_TAG_VALUE)));
            securityGroup.setAllAncestors(allAncestors);

            // Groups that appear in no other group keep whatever parents value they already had.
            if (parentsMap.containsKey(sgMk)) {
              securityGroup.setParents(parentsMap.get(sgMk));
            }

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), securityGroup, DebugContext.create(getClass().getCanonicalName()));
          }

        } catch (Exception e) {
          logger.error("Error while updating security groups", e);
        }
      });
    }

    batchOperation.complete();
  }

  /**
   * Marks a node visited before visiting its parents, and adds every direct parent even when it is
   * already visited. Example: A and B each contain the other. Walking from A adds B and recurses.
   * B's parent A is then already visited, so A is logged and added without expansion, giving {A,
   * B}.
   */
  private Set<Reference> getAllAncestors(ModelKey modelKey, Set<ModelKey> visitedMks) {
    Set<Reference> all = new HashSet<>();

    Set<Reference> directParents = parentsMap.get(modelKey);
    visitedMks.add(modelKey);
    if (directParents == null) {
      return all;
    }

    all.addAll(directParents);

    for (Reference ref : directParents) {
      if (visitedMks.contains(ref.getModelKey())) {
        logger.info("loop detected in ancestor for reference : {} and {}", modelKey, ref.getModelKey());
      } else {
        all.addAll(getAllAncestors(ref.getModelKey(), visitedMks));
      }
    }

    return all;
  }

  /**
   * Recursion follows only group-type children. IP set and tag references are added but never
   * expanded, and a group with no entry or an empty set contributes nothing.
   */
  private Set<Reference> getAllChildGroups(ModelKey modelKey, Set<ModelKey> visitedMks) {
    Set<Reference> all = new HashSet<>();

    Set<Reference> childRefs = childrenMap.get(modelKey);
    if (NullOrEmpty.isTrue(childRefs)) {
      return all;
    }

    all.addAll(childRefs);
    visitedMks.add(modelKey);

    Iterable<Reference> securityGroupChildren = Iterables.filter(childRefs,
        reference -> VmwareUtils.isSecurityGroupType(reference.getModelKey().getObjectType()));

    for (Reference reference : securityGroupChildren) {
      if (!visitedMks.contains(reference.getModelKey())) {
        all.addAll(getAllChildGroups(reference.getModelKey(), visitedMks));
      } else {
        logger.error("Loop detected, at children population for ModelKey {}, and {}", modelKey, reference.getModelKey());
      }
    }

    return all;
  }

  /**
   * Only these member types enter the child and parent maps; other member types are ignored by the
   * hierarchy.
   */
  private boolean isSecurityGroupMember(int objectType) {
    return VmwareUtils.isSecurityGroupType(objectType) || VmwareUtils.isIPSetType(objectType)
        || objectType == ObjectType.SECURITY_TAG_VALUE;
  }

}
