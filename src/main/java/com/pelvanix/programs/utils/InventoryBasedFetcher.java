/*
 * Collects the model keys of members listed in inventory records, and allows this only for HOST.
 * The constructor rejects a null session or data model and builds its SessionUtils on that same
 * session, so all reads go through one session. getAllModelKeys first looks up the inventory type
 * that the data model maps HOST to. It then loads every canonical entity of that type and gathers
 * their member key strings into a set, so a member listed by several inventories appears once.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to fetch objects from objecttype configured as inventory objecttype for the supplied objecttype in datamodel
 */
public class InventoryBasedFetcher {
  public static final Logger logger = LoggerFactory.getLogger(InventoryBasedFetcher.class);

  private final ISession session;
  private final SessionUtils sessionUtils;
  private final DataModel dataModel;

  public InventoryBasedFetcher(@Nonnull ISession session,
                               @Nonnull DataModel dataModel) {
    Preconditions.checkNotNull(session, "ISession");
    Preconditions.checkNotNull(dataModel, "dataModel");
    this.session = session;
    this.sessionUtils = new SessionUtils(session);
    this.dataModel = dataModel;
  }

  /**
   * Fetches {@link InventoryData} for the objecttype and collects the member model keys.
   *
   * @param customerId customer key
   * @param objectType object type
   *
   * @return set of modelkeys
   *
   * @throws Exception if fetching from the session fails
   */
  public Set<ModelKey> getAllModelKeys(int customerId, ObjectType objectType) throws Exception {
    // Any type other than HOST fails at once with a RuntimeException, before the data model or
    // session is used.
    if (! (ObjectType.HOST.equals(objectType))) {
      throw new RuntimeException(objectType+" Object type is not allowed in this method");
    }
    ObjectType inventoryObjectType = dataModel.getInventoryType(objectType);
    // A missing mapping, given as either null or NONE, is treated as an error, not as an empty
    // result.
    if (inventoryObjectType == null || inventoryObjectType == ObjectType.NONE) {
      throw new RuntimeException("Inventory object type not found for object type " + objectType);
    }
    // The keys are read from the canonical property group, the same group the entities are then
    // loaded from.
    Iterable<ModelKey> allInvMks = (Iterable) session.getAllModelKeys(customerId, inventoryObjectType,
        BaseCoreEntity.PropertyName._canonical.name()).get();
    Iterable<InventoryData> allInventory = (Iterable) sessionUtils.getEntities(allInvMks,
        BaseCoreEntity.PropertyName._canonical.name()).get();
    Set<ModelKey> objMks = Sets.newHashSet();
    for (InventoryData inventoryData : allInventory) {
      List<String> inventoryModelKeys = inventoryData.getInventory().getMemberModelKeyList();
      // Inventories with no member keys add nothing, so the method can return an empty set.
      if (NullOrEmpty.isFalse(inventoryModelKeys)) {
        for (String memberMK : inventoryModelKeys) {
          objMks.add(ModelKey.create(memberMK));
        }
      }
    }
    return objMks;
  }

}
