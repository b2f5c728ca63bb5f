/*
 * Finds entities that exist for a customer but are not members of their type's inventory. For each
 * object type, process reads the inventory members and the entity keys at an earlier processing
 * time, takes entity keys minus members, then re-reads the inventory at the given time and keeps
 * only keys that are still undeleted in at least one property group. Entity keys come from
 * per-property-group id lookups in the config store, or from a one-day search for types that
 * declare inventory sub types. Found keys are returned per object type, logged and counted in a
 * metric tagged with the type number.
 */
package com.pelvanix.programs.consistency.inventory;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryEntityConsistencyChecker {

  /**
   * Prefix for this class's metric names; process appends "inconsistent" to it.
   */
  private static final String classPrefix = PelvanixMetrics
      .createMetricName(InventoryEntityConsistencyChecker.class, "");
  public static final Logger logger =
      LoggerFactory.getLogger(InventoryEntityConsistencyChecker.class);
  /**
   * Property groups left out both when collecting entity ids and when checking deletion; it holds
   * only the _name group.
   */
  private static final Set<String> EXCLUDE_DELETE_PROPERTY_GROUPS =
      Sets.newHashSet(BaseCoreEntity.PropertyName._name.name());


  private final ConfigStore configStore;
  private final DataModel dataModel;
  private final SearchUtils searchUtils;

  /**
   * First placeholder takes the type's singular name, the second a comma-separated list of sub
   * type numbers.
   */
  private static final String QUERY_TO_GET_OBJECTS_BY_TYPES_AND_SUB_TYPES =
      "%s where subType in (%s)";

  public InventoryEntityConsistencyChecker(
      ConfigStore configStore, DataModel dataModel, SearchUtils searchUtils) {
    this.configStore = configStore;
    this.dataModel = dataModel;
    this.searchUtils = searchUtils;
  }

  /**
   * The returned map has entries only for object types with at least one confirmed inconsistency;
   * types without an inventory type are skipped.
   */
  public Map<ObjectType, Set<String>> process(int customerId, long time,
      @Nonnull Set<ObjectType> objectTypes, long timeDiffInMillis) throws Exception {
    Preconditions.checkNotNull(objectTypes, "Object Types");
    Map<ObjectType, Set<String>> delta = Maps.newHashMap();

    for (ObjectType objectType : objectTypes) {
      ObjectType inventoryObjectType = dataModel.getInventoryType(objectType);
      if (inventoryObjectType == null || inventoryObjectType == ObjectType.NONE) {
        logger.info(
            "Inventory object type not found for object type {}, hence skip repair " +
                "for this object type for customer {}", objectType, customerId);
        continue;
      }

      // Both sides are read at this earlier moment; with time 10,000,000 and a difference of
      // 3,600,000 they are read at 6,400,000.
      long processingTime = time - timeDiffInMillis;
      Set<String> expectedModelKeys = getModelKeysInInventory(customerId,
          inventoryObjectType, processingTime);
      if (null == expectedModelKeys) {
        continue;
      }

      // When no inventory data was found the expected set is empty, so every entity key becomes a
      // candidate here.
      Set<String> actualModelKeys = getEntityModelKeys(customerId, processingTime, objectType);
      // Keys present as entities but absent from the inventory; with entities {a,b,c} and members
      // {a,c} the delta is {b}.
      Set<String> deltaModelKeys = Sets.difference(actualModelKeys, expectedModelKeys);
      if (NullOrEmpty.isTrue(deltaModelKeys)) {
        continue;
      }

      // The unshifted time is passed so the recheck sees the inventory as of now, not as of the
      // processing time.
      Set<String> validInconsistencies = getValidInconsistencies(
          deltaModelKeys, customerId, objectType, inventoryObjectType, time);
      if (NullOrEmpty.isFalse(validInconsistencies)) {
        delta.put(objectType, validInconsistencies);
        String msg = String.format("Discrepancy found for object type %s and "
            + "following model keys will be deleted %s", objectType, validInconsistencies);
        logger.error(msg);
        // The counter grows by the number of confirmed keys, not by one per type.
        PelvanixMetrics.counter(classPrefix + "inconsistent",
            PelvanixMetrics.DD_REPORTER, new String[] {"ot", String.valueOf(objectType.getNumber())})
            .inc(validInconsistencies.size());
      }
    }
    return delta;
  }

  // Inventory has muliple inventory objects. So collect different members and do a union
  private Set<String> getModelKeysInInventory(int customerId, ObjectType inventoryObjectType,
      long time) throws Exception {
    // Blocks on the async lookup of all inventory records of the inventory type at the given time.
    Iterable<InventoryData> inventoryDatas = ConfigStoreUtils.retrieveAllAtAsync(configStore,
        BaseCoreEntity.PropertyName._canonical.name(), inventoryObjectType.getNumber(),
        InventoryData.class, time, customerId).get();

    Set<String> expectedModelKeys = Sets.newHashSet();
    // No inventory records yields an empty set, which the caller treats as "nothing expected".
    if (NullOrEmpty.isTrue(inventoryDatas)) {
      logger.info("Inventory not found for type {} and customerId {}", inventoryObjectType,
          customerId);
      return expectedModelKeys;
    }

    for (InventoryData inventoryData : inventoryDatas) {
      List<String> inventoryModelKeys = inventoryData.getInventory().getMemberModelKeyList();
      // An empty member list is only warned about; the loop then adds nothing for that record.
      if (NullOrEmpty.isTrue(inventoryModelKeys)) {
        String msg =
            String.format("Inventory is empty for inventoryData %s", inventoryData.getModelKey());
        logger.warn(msg);
      }
      for (String memberMK : inventoryModelKeys) {
        expectedModelKeys.add(memberMK);
      }
    }
    return expectedModelKeys;
  }


  // Keeps the keys still missing from the inventory that are not deleted in some property group
  private Set<String> getValidInconsistencies(
      @Nonnull Set<String> deltaModelKeys, int customerId, @Nonnull ObjectType objectType,
      ObjectType inventoryObjectType, long time) throws Exception {
    // Keys that joined the inventory between the processing time and this time drop out here.
    Set<String> invEntityMKs = getModelKeysInInventory(customerId, inventoryObjectType, time);
    Set<String> modelKeys = Sets.difference(deltaModelKeys, invEntityMKs);

    Set<String> supportedPropertyGroups = getSupportedPropertyGroups(objectType);

    // A key is kept as soon as one property group reports it not deleted; if every group reports
    // it deleted, or every check throws, it is dropped, and with no supported groups every key is
    // dropped.
    return modelKeys.stream().filter(modelKey -> {
      for (String propertyGroup : supportedPropertyGroups) {
        try {
          if (!ConfigStoreUtils.isDeleted(
              configStore, ModelKey.create(modelKey), propertyGroup, time).get().getLeft()) {
            return true;
          }
        } catch (Exception e) {
          logger.error(String.format(
              "Error while checking is deleted for modelKey %s at time %d", modelKey, time), e);
        }
      }
      return false;
    }).collect(Collectors.toSet());
  }

  // Collects the entity model keys of the type from the DB or, for inventory sub types, from search
  private Set<String> getEntityModelKeys(int customerId, long processingTime, ObjectType objectType)
      throws Exception {

    Set<String> actualModelKeys = Sets.newHashSet();
    ObjectInfo objectInfo = dataModel.getTypeInfo(objectType);
    // Types that declare no inventory sub types are read from the store by property group; the
    // others go through search.
    if (objectInfo.getSupportedInventorySubTypeCount() == 0) {
      actualModelKeys.addAll(getEntityModelKeysDB(customerId, processingTime, objectType));
    } else {
      actualModelKeys.addAll(getEntityModelKeysES(customerId, processingTime, objectInfo));
    }

    return actualModelKeys;
  }

  private Set<String> getEntityModelKeysES(
      int customerId, long processingTime, @Nonnull ObjectInfo objectInfo) throws Exception {
    Preconditions.checkNotNull(objectInfo, "Object Info");

    List<ObjectType> subTypes = objectInfo.getSupportedInventorySubTypeList();

    // Throws when the type declares no sub types, since the search query needs at least one.
    if (NullOrEmpty.isTrue(subTypes)) {
      String msg = String.format("USE Elastic Search to get model keys for such object"
          + " types, for which supportedInventorySubType list is present. For object type %s,"
          + " this property is not present", objectInfo.getType());
      logger.error(msg);
      throw new Exception(msg);
    }

    String subTypeClause = getSubTypeClause(subTypes);
    String query = String.format(QUERY_TO_GET_OBJECTS_BY_TYPES_AND_SUB_TYPES,
        objectInfo.getSingularName(), subTypeClause);
    // The search covers the day ending at processingTime, i.e. from processingTime minus
    // 86,400,000 ms up to processingTime.
    DocIds elements = SearchUtils.queryResultToDocIds(searchUtils.runSearch(
        customerId, query, processingTime - TimeUnit.DAYS.toMillis(1), processingTime,
        false)).get();
    return DocIds.toMkStrsSet(elements);
  }

  /**
   * Joins the sub type numbers with commas; sub types numbered 4 and 7 give "4,7", and an empty
   * list gives "".
   */
  private static String getSubTypeClause(@Nonnull List<ObjectType> subTypes) {
    Preconditions.checkNotNull(subTypes, "Sub Types");

    StringBuilder sb = new StringBuilder();
    for (ObjectType subType : subTypes) {
      sb.append(subType.getNumber()).append(",");
    }

    String subTypeClause = "";
    if (sb.length() > 0) {
      // Removes the trailing comma left by the loop.
      subTypeClause = sb.toString().substring(0, sb.toString().length() - 1);
    }
    return subTypeClause;
  }

  private Set<String> getEntityModelKeysDB(
      int customerId, long processingTime, ObjectType objectType)
      throws Exception {
    Set<String> actualModelKeys = Sets.newHashSet();

    Set<String> allPropertyGroups = getSupportedPropertyGroups(objectType);
    List<ListenableFuture<Iterable<Pair<Long, Long>>>> allIdsFutures = new ArrayList<>();
    // All lookups are started before any is awaited, so they run concurrently.
    for (String propertyName : allPropertyGroups) {
      ListenableFuture<Iterable<Pair<Long, Long>>> allIdsFuture = configStore
          .getAllObjectIdsAt(customerId, objectType.getNumber(), propertyName, processingTime,
              ConfigStoreUtils.isIndexable(propertyName, objectType.getNumber()));
      allIdsFutures.add(allIdsFuture);
    }
    // successfulAsList puts null in place of a failed lookup instead of failing the whole result;
    // emptyIfNull below treats those as empty.
    ListenableFuture<List<Iterable<Pair<Long, Long>>>> result = Futures.successfulAsList(
        allIdsFutures);
    List<Iterable<Pair<Long, Long>>> iterables = result.get();
    for (Iterable<Pair<Long, Long>> pairs : CollectionUtils.emptyIfNull(iterables)) {
      for (Pair pair : CollectionUtils.emptyIfNull(pairs)) {
        if (pair != null) {
          // The left value of each pair is used as the object id; ids seen under several property
          // groups collapse into one key in the set.
          actualModelKeys.add(ModelKey.create(customerId, objectType.getNumber(),
              ((Number) pair.getLeft()).longValue()).getKey());
        }
      }
    }
    return actualModelKeys;
  }

  /**
   * The supported property groups of the type with the excluded groups removed.
   */
  private Set<String> getSupportedPropertyGroups(ObjectType objectType) {
    Set<String> allPropertyGroups = dataModel.getSupportedPropertyGroups(objectType);
    allPropertyGroups.removeAll(EXCLUDE_DELETE_PROPERTY_GROUPS);
    return allPropertyGroups;
  }

  /**
   * Returns the same set instance this class uses for exclusion.
   */
  public static Set<String> getExcludeDeletePropertyGroups() {
    return EXCLUDE_DELETE_PROPERTY_GROUPS;
  }

}
