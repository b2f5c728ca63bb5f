/*
 * Handles one input message per manager. It opens a session at the current clock time, loads the
 * manager, and collects the member keys of the manager's security group inventories. These keys go
 * to a fresh SecurityHierarchyProcessor, which writes the computed hierarchy back through the same
 * session. The inventory loads run in parallel on the inherited executor and merge into a
 * concurrent map, so duplicate members across inventories count once. The program emits no
 * downstream messages.
 */
package com.pelvanix.programs.groups;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

public class SecurityGroupHierarchyComputationProgram extends BaseSDMProcessor {

  @Override
  public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
      throws Exception {
    // The clock is read once, so every read and write in this run uses the same session time.
    long time = Clock.instance().getCurrentTimeMillis();

    String hashKey = inputSDM.getHashKey();
    logger.debug("Starting SG hierary compution for manager {}", hashKey);

    // The message hash key carries the manager's model key string.
    ModelKey managerMk = ModelKey.create(hashKey);

    ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, time, changeEventQueue);

    computeSGHierarchyForManager(managerMk, session);

    return Optional.absent();
  }

  private void computeSGHierarchyForManager(ModelKey managerMk, ISession session) throws Exception {
    // Reads the canonical property and casts to BaseManager; a null result ends the run after an
    // error log.
    BaseManager manager = (BaseManager) session.get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (manager == null) {
      logger.error("Manager does not exist - {}", managerMk);
      return;
    }

    Set<Reference> inventorySet = manager.getInventorySet();
    // Get all sgs managed by this manager.
    Set<ModelKey> sgMks = getInventoryMemberMks(session, inventorySet, VmwareUtils.getSecurityGroupInventoryTypes(dataModel));
    // A manager with no security group members in its inventories produces no hierarchy work at
    // all.
    if (sgMks.isEmpty()) {
      logger.warn("No security groups found for manager {}. Skipping", managerMk);
      return;
    }

    // Compute the direct children and ancestors of all security groups.
    // SGs with exclusion are computed only for managers of object type 7.
    boolean computeSGWithExclusion = managerMk.getObjectType() == ObjectType.NSX_MANAGER_VALUE;
    // A new processor is built each run because it keeps its maps in instance fields that
    // processByType resets.
    SecurityHierarchyProcessor sgBagProcessor = new SecurityHierarchyProcessor(session, executor);
    sgBagProcessor.processByType(managerMk, sgMks, computeSGWithExclusion);
  }

  /**
   * Gathers member keys only from inventory references whose object type is in the given set;
   * other inventories are never loaded.
   */
  private Set<ModelKey> getInventoryMemberMks(ISession session, Iterable<Reference> inventorySet,
      Set<ObjectType> inventoryTypes) throws InterruptedException, ExecutionException {
    // A concurrent map serves as a thread-safe set, because the load tasks below add members from
    // several executor threads at once.
    ConcurrentHashMap<ModelKey, Boolean> mkSetMap = new ConcurrentHashMap<>();
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (Reference inventoryRef : inventorySet) {
      ObjectType objectType = ObjectType.valueOf(inventoryRef.getModelKey().getObjectType());
      if (inventoryTypes.contains(objectType)) {
        batchOperation.submit(() -> {
          InventoryData inventoryData = (InventoryData) session.get(inventoryRef.getModelKey(),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (inventoryData != null && inventoryData.getInventory() != null) {
            List<String> mkStringList = inventoryData.getInventory().getMemberModelKeyList();
            if (NullOrEmpty.isFalse(mkStringList)) {
              for (String mkString : mkStringList) {
                mkSetMap.put(new ModelKey(mkString), Boolean.TRUE);
              }
            }
          }
        });
      }
    }

    // Called before the key set is read, so the map holds the members added by the submitted
    // loads.
    batchOperation.complete();

    // Returns the map's key view directly, with no copy into a new set.
    return mkSetMap.keySet();
  }

}
