/*
 * Keeps in-memory interval-tree indexes that map a numeric IP address to the IP sets and security
 * groups applied to it, one tree per NSX, NSX-T or policy manager, plus one subnet tree per
 * customer. The constructor loads a snapshot from the config store through init at one timestamp,
 * then starts a change-log watcher whose batches go through processUpdates. processUpdates sorts
 * changes by object type, refreshes the cached manager, group, IP-set, security-group and subnet
 * maps, marks the affected managers dirty, and rebuilds their trees with index. The shared maps
 * are concurrent and each tree is replaced whole, so getGroups and findSubnets only read finished
 * trees. One instance is shared through get, and destroy cancels its watcher.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.IntervalTreeIndex;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vcenter.core.GONumericRangeEntity;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory index of ip -> SG mapping. Returns the set of SG that gets applied to the
 * input ip address. Builds an interval tree-based index.
 */
public class IpMembershipIndex {
  /**
   * Passed to the change-log watcher as its frequency in milliseconds; 600000 ms is ten minutes.
   */
  private static final int FREQ_MS = 600000;

  private final ConfigStore configStore;
  private final ListeningExecutorService pool;
  private final Logger logger = LoggerFactory.getLogger(IpMembershipIndex.class);
  /**
   * Object types taken down the IP-set path in segregate, init and index, compared by their raw
   * int value.
   */
  static final Set<Integer> IPSET_TYPES = Sets.newHashSet(214, ObjectType.IPSET_VALUE, 806);
  /**
   * Object types treated as security groups and read from their runtime property by updateSgInfo.
   */
  static final Set<Integer> SG_TYPES = Sets.newHashSet(213, ObjectType.SECURITY_GROUP_VALUE, ObjectType.NSGROUP_VALUE, ObjectType.POLICY_GROUPS_VALUE);
  /**
   * Only inventory references of these types are expanded by getInventorySetEntities; other
   * references in a manager's inventory set are ignored.
   */
  private final Set<Integer> INV_TYPES = Sets.newHashSet(216, ObjectType.IPSET_INVENTORY_VALUE, ObjectType.NSXT_IPSET_INVENTORY_VALUE, 215, ObjectType.SECURITY_GROUP_INVENTORY_VALUE, ObjectType.NSGROUP_INVENTORY_VALUE, 959);
  /**
   * Manager key to role, group key and the IP-set and security-group keys owned by that manager; a
   * manager missing here has its tree removed by index.
   */
  private final ConcurrentHashMap<ModelKey, NSXInfo> nsxInfoMap;
  /**
   * detectDirtyGroupInfos intersects these member sets with changed sets to find the groups that
   * need reindexing.
   */
  private final ConcurrentHashMap<ModelKey, Set<ModelKey>> nsxGroupInfoMap; // NSXManagerGroup -> universal ipset/sg
  /**
   * Packed address ranges per IP set; the entry is dropped when the IP set can no longer be read.
   */
  private final ConcurrentHashMap<ModelKey, IpSetInfo> ipsetInfoMap;
  /**
   * Packed ranges per security group; dropped when the runtime object or its range reference is
   * missing.
   */
  private final ConcurrentHashMap<ModelKey, SgInfo> sgInfoMap;
  /**
   * One tree per manager, replaced by index and read by getGroups without locking.
   */
  private final ConcurrentHashMap<ModelKey, IntervalTreeIndex<Reference>> indexes;
  /**
   * Customer id to cached subnets, the source from which each customer's subnet tree is rebuilt.
   */
  private final Map<Integer, Map<ModelKey, Subnet>> cidToSubnets;
  private final Map<Integer, IntervalTreeIndex<Subnet>> cidToSubnetTree;

  private Watcher watcher;

  /**
   * Volatile so the double-checked locking in get hands other threads a fully constructed
   * instance.
   */
  private static volatile IpMembershipIndex instance;

  public Set<Reference> getGroups(ModelKey nsxManager, long ip) {
    IntervalTreeIndex<Reference> index = indexes.get(nsxManager);
    if (index == null) {
      return Collections.emptySet();
    }
    List<IntervalTreeIndex.Node<Reference>> matchingNodes = index.find(ip, ip);
    if (NullOrEmpty.isTrue(matchingNodes)) {
      return Collections.emptySet();
    }
    // Collecting into a set merges several matching nodes of the same IP set or group, such as an
    // address and a range that both cover ip.
    return matchingNodes.stream().map(n -> n.val).collect(Collectors.toSet());
  }

  /**
   * Creates the shared instance on the first call, running the whole init, which can throw; later
   * calls ignore their arguments and return the same instance.
   */
  public static IpMembershipIndex get(ConfigStore configStore,
                                      ListeningExecutorService pool) throws Exception {
    if (instance == null) {
      synchronized (IpMembershipIndex.class) {
        if (instance == null) {
          instance = new IpMembershipIndex(configStore, pool, FREQ_MS);
        }
      }
    }
    return instance;
  }

  /**
   * Cancels the watcher and clears the instance so that the next get builds a new one from the
   * store.
   */
  @VisibleForTesting
  public static void destroy() {
    if (instance != null) {
      instance.watcher.cancel();
      instance = null;
    }
  }

  final List<Subnet> findSubnets(int cid, long ip) {
    if (cidToSubnetTree.containsKey(cid)) {
      List<IntervalTreeIndex.Node<Subnet>> nodes = cidToSubnetTree.get(cid).find(ip, ip);
      if (NullOrEmpty.isFalse(nodes)) {
        return nodes.stream().filter(Objects::nonNull).map(node ->
            node.val).collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }

  /**
   * The starting change-log offset is read before init loads the snapshot at now, and the watcher
   * is started only after init returns, so update batches never run against partly built maps.
   */
  private IpMembershipIndex(ConfigStore configStore, ListeningExecutorService pool,
                            int freqMS) throws Exception {
    this.nsxInfoMap = new ConcurrentHashMap<>();
    this.nsxGroupInfoMap = new ConcurrentHashMap<>();
    this.ipsetInfoMap = new ConcurrentHashMap<>();
    this.sgInfoMap = new ConcurrentHashMap<>();
    this.indexes = new ConcurrentHashMap<>();
    this.cidToSubnets = new ConcurrentHashMap<>();
    this.cidToSubnetTree = new ConcurrentHashMap<>();
    this.configStore = configStore;
    this.pool = pool;
    long now = Clock.instance().getCurrentTimeMillis();
    watcher = new ChangeLogWatcher("ip_membership_refresher",
        freqMS, configStore.getChanges(null, 0, "ip_membership_refresher").get().offset,
        5000, configStore, false, changeUpdater(), logger);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.NSX_MANAGER);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.NSX_MANAGER_GROUP);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.NSXT_MANAGER);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.NSX_POLICY_MANAGER);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.IPSET);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.UNIVERSAL_IPSET);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.NSXT_IPSET);
    // Security groups are watched on the runtime property because updateSgInfo reads
    // SecurityGroupRuntime rather than the canonical object.
    watcher.registerType(BaseCoreEntity.PropertyName._runtime.name(),
        ObjectType.SECURITY_GROUP);
    watcher.registerType(BaseCoreEntity.PropertyName._runtime.name(),
        ObjectType.UNIVERSAL_SECURITY_GROUP);
    watcher.registerType(BaseCoreEntity.PropertyName._runtime.name(),
        ObjectType.NSGROUP);
    watcher.registerType(BaseCoreEntity.PropertyName._runtime.name(),
        ObjectType.POLICY_GROUPS);
    // Changes to range entities are traced back to their security group in updatedSgKeys.
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.GO_NUMERIC_RANGE_ENTITY);
    watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.USER_SUBNET);
    try {
      init(configStore, now);
    } catch (Exception e) {
      // Any init failure is rethrown unchecked, so the watcher is never started and get throws.
      throw Throwables.propagate(e);
    }
    watcher.start();
  }

  private Consumer<List<ConfigStore.ChangeLog>> changeUpdater() {
    // Lists.transform gives a lazy view, so each change log is converted again every time the list
    // is iterated, here by the log line and by segregate.
    return changes -> processUpdates(Lists.transform(changes, ChangeLogWatcher.Update::fromChangeLog));
  }

  /**
   * Order matters: sets reached through changed range entities join the changed SGs first, the
   * caches are refreshed next so lookups reflect the new state, then membership and group changes
   * mark managers dirty, and each dirty manager is reindexed last.
   */
  private void processUpdates(List<ChangeLogWatcher.Update> updates) {
    Map<ModelKey, Long> updatedNsx = new HashMap<>();
    Map<ModelKey, Long> updatedNsxt = new HashMap<>();
    Map<ModelKey, Long> updatedNsxPolicyManager = new HashMap<>();
    Map<ModelKey, Long> updatedGroupInfos = new HashMap<>();
    Map<ModelKey, Long> updatedIpsets = new HashMap<>();
    Map<ModelKey, Long> updatedSgs = new HashMap<>();
    Map<ModelKey, Long> updatedSubnets = Maps.newHashMap();
    Map<ModelKey, Long> updatedGONumericEntities = Maps.newHashMap();

    logger.info("received updates {}", updates);
    segregate(updates, updatedNsx, updatedNsxt, updatedNsxPolicyManager, updatedGroupInfos, updatedIpsets, updatedSgs, updatedSubnets, updatedGONumericEntities);
    // Must run before dirtySgs is copied, so that an SG whose range entity alone changed is still
    // refreshed and reindexed.
    updatedSgKeys(updatedSgs, updatedGONumericEntities);

    Set<ModelKey> dirtyNsx = new HashSet<>(updatedNsx.keySet());
    Set<ModelKey> dirtyNsxt = new HashSet<>(updatedNsxt.keySet());
    Set<ModelKey> dirtyNsxPolicyManager = new HashSet<>(updatedNsxPolicyManager.keySet());
    // A separate mutable copy, because detectDirtyGroupInfos adds the groups that contain a
    // changed universal set.
    Set<ModelKey> dirtyGroupInfos = new HashSet<>(updatedGroupInfos.keySet());
    Set<ModelKey> dirtyIpsets = new HashSet<>(updatedIpsets.keySet());
    Set<ModelKey> dirtySgs = new HashSet<>(updatedSgs.keySet());

    refreshSubnets(updatedSubnets);
    refresh(updatedNsx, updatedNsxt, updatedNsxPolicyManager, updatedGroupInfos, updatedIpsets, updatedSgs);

    // All three manager kinds share nsxInfoMap and indexes, so they are rebuilt from one dirty
    // set.
    Set<ModelKey> allDirtyNXS = new HashSet<>(dirtyNsx);
    allDirtyNXS.addAll(dirtyNsxt);
    allDirtyNXS.addAll(dirtyNsxPolicyManager);

    // Runs after refresh, so a null lookup means the set was deleted or could not be read at its
    // latest timestamp.
    updateNsxInvMembership(dirtyIpsets, allDirtyNXS, ipsetInfoMap::get,
        info -> Objects.requireNonNull(info).mgrMk);
    updateNsxInvMembership(dirtySgs, allDirtyNXS, sgInfoMap::get,
        info -> Objects.requireNonNull(info).mgrMk);

    detectDirtyGroupInfos(dirtyIpsets, dirtySgs, dirtyGroupInfos, allDirtyNXS);

    // A failure while indexing one manager is logged and the other managers are still rebuilt.
    for (ModelKey nsxMk : allDirtyNXS) {
      try {
        index(nsxMk);
      } catch (Exception e) {
        logger.error("error building index for nsx " + nsxMk, e);
      }
    }
  }

  /**
   * Groups the changed subnets by customer, refetches each changed subnet in parallel at its
   * latest timestamp, then rebuilds that customer's whole tree from the cache. For example,
   * changes to subnets A and B of customer 7 and C of customer 9 give two groups, and customer 7's
   * tree is rebuilt once after both fetches finish. An exception stops the remaining customers.
   */
  private void refreshSubnets(Map<ModelKey, Long> updatedSubnets) {
    try {
      // refresh subnets per customer
      Map<Integer, Map<ModelKey, Long>> subnetsByCid = Maps.newHashMap();
      for (Map.Entry<ModelKey, Long> subnet : updatedSubnets.entrySet()) {
        subnetsByCid.putIfAbsent(subnet.getKey().getCustomerId(), Maps.newHashMap());
        subnetsByCid.get(subnet.getKey().getCustomerId()).put(subnet.getKey(), subnet.getValue());
      }

      for (Map.Entry<Integer, Map<ModelKey, Long>> subnets : subnetsByCid.entrySet()) {
        int cid = subnets.getKey();
        // refresh subnets into map
        List<ListenableFuture<?>> updateSubnetTasks = Lists.newArrayList();
        // Creates the cache for a customer that init did not see.
        cidToSubnets.putIfAbsent(cid, new ConcurrentHashMap<>());
        for (Map.Entry<ModelKey, Long> mkWithTs : subnets.getValue().entrySet()) {
          // fetch only the changed subnets
          updateSubnetTasks.add(pool.submit(() -> {
            updateSubnetMap(cid, mkWithTs.getValue(), mkWithTs.getKey());
          }));
        }
        // successfulAsList waits for every fetch even when some fail, so the tree is built only
        // after all writes to the cache are done.
        Futures.successfulAsList(updateSubnetTasks).get();
        // build subnet tree for lookup ip -> subnet
        cidToSubnetTree.put(cid, buildSubnetTree(cidToSubnets.get(cid).values()));
      }
    } catch (Exception e) {
      logger.error("Error in refreshing the subnets", e);
    }
  }

  /**
   * Runs on the pool and writes into the customer's concurrent map, which refreshSubnets creates
   * before submitting the task.
   */
  private void updateSubnetMap(int cid, long ts, ModelKey subnetMk) {
    try {
      // out of bounds subnets would be returned as null here
      Subnet s = ConfigStoreUtils.retrieveCanonicalObjectAsync(
          configStore, subnetMk, Subnet.class, ts).get();
      if (s == null) {
        // seems out of bounds
        cidToSubnets.get(cid).remove(subnetMk);
      } else {
        // seems in bounds
        cidToSubnets.get(cid).put(subnetMk, s);
      }
    } catch (Exception e) {
      logger.error("Error in processing subnet={} at ts={}", subnetMk, ts, e);
    }
  }

  /**
   * Sorts each change into a map by object type, keeping the latest timestamp per key; changes of
   * any other type are dropped.
   */
  private void segregate(List<ChangeLogWatcher.Update> updates, Map<ModelKey, Long> nsxModelKeys,
                         Map<ModelKey, Long> nsxtModelKeys, Map<ModelKey, Long> nsxPolicyManagerModelKeys,
                         Map<ModelKey, Long> groupInfoKeys, Map<ModelKey, Long> ipsetKeys,
                         Map<ModelKey, Long> sgKeys, Map<ModelKey, Long> updatedSubnets,
                         Map<ModelKey, Long> updatedGONumericEntities) {
    for (ChangeLogWatcher.Update update : updates) {
      int ot = update.ot;
      ModelKey mk = new ModelKey(update.cid, ot, update.oid);
      if (ot == ObjectType.NSX_MANAGER_VALUE) {
        recordLatest(nsxModelKeys, update, mk);
      } else if (ot == ObjectType.NSXT_MANAGER_VALUE) {
        recordLatest(nsxtModelKeys, update, mk);
      } else if (ot == ObjectType.NSX_POLICY_MANAGER_VALUE) {
        recordLatest(nsxPolicyManagerModelKeys, update, mk);
      } else if (ot == ObjectType.GROUP_VALUE) {
        recordLatest(groupInfoKeys, update, mk);
      } else if (IPSET_TYPES.contains(ot)) {
        recordLatest(ipsetKeys, update, mk);
      } else if (SG_TYPES.contains(ot)) {
        recordLatest(sgKeys, update, mk);
      } else if (ot == ObjectType.USER_SUBNET_VALUE) {
        recordLatest(updatedSubnets, update, mk);
      } else if (ot == ObjectType.GO_NUMERIC_RANGE_ENTITY_VALUE) {
        recordLatest(updatedGONumericEntities, update, mk);
      }
    }
  }

  private static void recordLatest(Map<ModelKey, Long> map, ChangeLogWatcher.Update update, ModelKey mk) {
    // Repeated changes to one key keep the largest timestamp in any order, e.g. 250 and 100 leave
    // 250.
    map.put(mk, Math.max(update.timestamp, map.getOrDefault(mk, 0L)));
  }

  /**
   * Fetches each changed range entity at its timestamp and records the security group it
   * references as updated, keeping the larger timestamp. A deleted entity, or one that references
   * a non-SG type, adds nothing, and a failed fetch is logged and skipped.
   */
  private void updatedSgKeys(Map<ModelKey, Long> updatedSgs, Map<ModelKey, Long> updatedGONumericEntities) {
    for (Map.Entry<ModelKey, Long> entry : updatedGONumericEntities.entrySet()) {
      ModelKey goNumericEntityMk = entry.getKey();
      try {
        long timestamp = entry.getValue();
        GONumericRangeEntity goNumericRangeEntity = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, goNumericEntityMk, GONumericRangeEntity.class, timestamp).get();
        if (goNumericRangeEntity != null) {
          ModelKey sgMk = goNumericRangeEntity.getSgRef().getModelKey();
          if (!SG_TYPES.contains(sgMk.getObjectType())) {
            continue;
          }
          updatedSgs.put(sgMk, Math.max(timestamp, updatedSgs.getOrDefault(sgMk, 0L)));
        }
      } catch (Exception e) {
        logger.error("Error while processing GoNumericRange entity: " + goNumericEntityMk, e);
      }
    }
  }

  /**
   * Rereads every changed key at its recorded timestamp, one category at a time; a failure for one
   * key is logged and does not stop the rest of the batch.
   */
  private void refresh(Map<ModelKey, Long> nsxModelKeys, Map<ModelKey, Long> nsxtModelKeys, Map<ModelKey, Long> nsxPolicyManagerModelKeys, Map<ModelKey, Long> groupInfoKeys, Map<ModelKey, Long> ipsetKeys, Map<ModelKey, Long> sgKeys) {
    for (ModelKey mk : nsxModelKeys.keySet()) {
      try {
        updateNsxInfo(mk, nsxModelKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, String.format("error updating nsx info %s", mk));
      }
    }

    for (ModelKey mk : nsxtModelKeys.keySet()) {
      try {
        updateNsxtInfo(mk, nsxtModelKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, "error updating nsxt info");
      }
    }

    for (ModelKey mk : nsxPolicyManagerModelKeys.keySet()) {
      try {
        updateNsxPolicyManagerInfo(mk, nsxPolicyManagerModelKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, "error updating nsx policy manager info");
      }
    }

    for (ModelKey mk : groupInfoKeys.keySet()) {
      try {
        updateGroupInfo(mk, groupInfoKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, String.format("error updating group info %s", mk));
      }
    }

    for (ModelKey mk : ipsetKeys.keySet()) {
      try {
        updateIpSetInfo(mk, ipsetKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, String.format("error updating ipset info %s", mk));
      }
    }

    for (ModelKey mk : sgKeys.keySet()) {
      try {
        updateSgInfo(mk, sgKeys.get(mk));
      } catch (Exception e) {
        CommonUtils.logException(logger, e, String.format("error updating sg info mk %s", mk));
      }
    }
  }

  /**
   * Shared by IP sets and security groups. A set that no longer has info is removed from every
   * manager that lists it, and those managers become dirty. Otherwise its manager becomes dirty
   * and the set is added to it, creating a placeholder entry if the manager is not yet known.
   */
  private <T> void updateNsxInvMembership(Set<ModelKey> dirtyMks, Set<ModelKey> dirtyNsx,
                                                      Function<ModelKey, T> invGetter, Function<T, ModelKey> mgrGetter) {
    for (ModelKey dirty : dirtyMks) {
      T invInfo = invGetter.apply(dirty);
      if (invInfo == null) {
        // this inventory set (ipset/sg) no longer exists, so need to remove from NSX and make it dirty
        for (ModelKey nsxMk : nsxInfoMap.keySet()) {
          NSXInfo nsxInfo = nsxInfoMap.get(nsxMk);
          if (nsxInfo.invEntities.contains(dirty)) {
            nsxInfo.invEntities.remove(dirty);
            dirtyNsx.add(nsxMk);
          }
        }
      } else {
        ModelKey nsxMgr = mgrGetter.apply(invInfo);
        // A manager key that is null or of another type throws IllegalArgumentException, which
        // processUpdates does not catch, so the rest of the batch is abandoned.
        Preconditions.checkArgument(nsxMgr != null
            && (nsxMgr.getObjectType() == ObjectType.NSX_MANAGER_VALUE
            || nsxMgr.getObjectType() == ObjectType.NSXT_MANAGER_VALUE
            || nsxMgr.getObjectType() == ObjectType.NSX_POLICY_MANAGER_VALUE));
        dirtyNsx.add(nsxMgr);
        NSXInfo nsxInfo = nsxInfoMap.get(nsxMgr);
        if (nsxInfo != null) {
          nsxInfo.invEntities.add(dirty);
        } else {
          // The placeholder has a null role, so index skips it until the manager is read; the
          // updateNsx*Info methods then carry these sets over.
          NSXInfo emptyNSXInfo = new NSXInfo();
          emptyNSXInfo.invEntities.add(dirty);
          nsxInfoMap.put(nsxMgr, emptyNSXInfo);
        }
      }
    }
  }

  /**
   * A group becomes dirty when any of its universal members is among the changed IP sets or SGs.
   * Every manager pointing at a dirty group is then marked dirty, including groups that changed
   * directly. For example, a change to universal IP set U dirties group G, and a secondary manager
   * with group G is reindexed.
   */
  private void detectDirtyGroupInfos(Set<ModelKey> dirtyIpsets, Set<ModelKey> dirtySgs,
                                     Set<ModelKey> dirtyGroupInfos, Set<ModelKey> dirtyNSX) {
    for (ModelKey groupMk : nsxGroupInfoMap.keySet()) {
      if (!Sets.intersection(nsxGroupInfoMap.get(groupMk), dirtyIpsets).isEmpty()) {
        dirtyGroupInfos.add(groupMk);
      }
      if (!Sets.intersection(nsxGroupInfoMap.get(groupMk), dirtySgs).isEmpty()) {
        dirtyGroupInfos.add(groupMk);
      }
    }

    // add any nsx manager that uses this group info as dirty
    for (ModelKey nsxMk : nsxInfoMap.keySet()) {
      ModelKey nsxGroupInfo = nsxInfoMap.get(nsxMk).nsxGroupInfo;
      if (nsxGroupInfo != null && dirtyGroupInfos.contains(nsxGroupInfo)) {
        dirtyNSX.add(nsxMk);
      }
    }
  }

  /**
   * For each customer, reads the three manager kinds at now in parallel together with the set keys
   * listed in their inventory, then loads the subnets and builds the subnet tree. A second pass
   * over every manager loads its group, loads the sets not yet cached and builds its tree.
   * Failures for single objects are logged, while failures listing customers or ids propagate.
   */
  private void init(ConfigStore configStore, long now) throws Exception {
    for (int cid : configStore.getCustomerStore().listCustomers().get()) {
      logger.info("creating ip membership index for cid = {} at ts {}", cid, now);
      Iterable<ModelKey.WithTime> nsxManagers = ConfigStoreUtils.retrieveAllIdsAt(configStore,
          BaseCoreEntity.PropertyName._canonical.name(), ObjectType.NSX_MANAGER_VALUE, now, cid)
          .get();
      logger.info("cid = {} retrieved nsx managers {}", cid, nsxManagers);
      List<ListenableFuture<?>> nsxManagerTasks = new ArrayList<>();
      for (ModelKey.WithTime nsxManager : nsxManagers) {
        nsxManagerTasks.add(pool.submit(() -> {
          ModelKey nsxMk = nsxManager.getModelKey();
          try {
            updateNsxInfo(nsxMk, now);
            NSXInfo nsxInfo = nsxInfoMap.get(nsxMk);
            if (nsxInfo != null) {
              // Inventory members are added only after updateNsxInfo has put the entry; the entry
              // is null if the manager could not be read.
              nsxInfo.invEntities.addAll(getNsxEntities(nsxMk, now));
            }
          } catch (Exception e) {
            CommonUtils.logException(logger, e, "error updating nsx manager info " + nsxMk);
          }
        }));
      }

      Iterable<ModelKey.WithTime> nsxtManagers = ConfigStoreUtils.retrieveAllIdsAt(configStore,
          BaseCoreEntity.PropertyName._canonical.name(), ObjectType.NSXT_MANAGER_VALUE, now, cid)
          .get();
      logger.info("cid = {} retrieved nsxt managers {}", cid, nsxtManagers);
      for (ModelKey.WithTime nsxtManager : nsxtManagers) {
        nsxManagerTasks.add(pool.submit(() -> {
          ModelKey nsxtMk = nsxtManager.getModelKey();
          try {
            updateNsxtInfo(nsxtMk, now);
            NSXInfo nsxtInfo = nsxInfoMap.get(nsxtMk);
            if (nsxtInfo != null) {
              nsxtInfo.invEntities.addAll(getNsxtEntities(nsxtMk, now));
            }
          } catch (Exception e) {
            CommonUtils.logException(logger, e, "error updating nsxt manager info " + nsxtMk);
          }
        }));
      }

      Iterable<ModelKey.WithTime> nsxPolicyManagers = ConfigStoreUtils.retrieveAllIdsAt(configStore,
          BaseCoreEntity.PropertyName._canonical.name(), ObjectType.NSX_POLICY_MANAGER_VALUE, now, cid)
          .get();
      for (ModelKey.WithTime nsxPolicyManager : nsxPolicyManagers) {
        nsxManagerTasks.add(pool.submit(() -> {
          ModelKey policyMgrMk = nsxPolicyManager.getModelKey();
          try {
            updateNsxPolicyManagerInfo(policyMgrMk, now);
            NSXInfo nsxtInfo = nsxInfoMap.get(policyMgrMk);
            if (nsxtInfo != null) {
              nsxtInfo.invEntities.addAll(getNsxPolicyManagerEntities(policyMgrMk, now));
            }
          } catch (Exception e) {
            CommonUtils.logException(logger, e, "error updating nsxt manager info " + policyMgrMk);
          }
        }));
      }

      // Every manager of this customer is in nsxInfoMap before the per-manager pass below.
      Futures.successfulAsList(nsxManagerTasks).get();

      Iterable<ModelKey.WithTime> subnetMks = ConfigStoreUtils.retrieveAllIdsAt(configStore,
          BaseCoreEntity.PropertyName._canonical.name(), ObjectType.USER_SUBNET_VALUE, now, cid)
          .get();
      List<ListenableFuture<Subnet>> subnetTasks = Lists.newArrayList();
      for (ModelKey.WithTime subnetMkWithTs : subnetMks) {
        subnetTasks.add(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
            subnetMkWithTs.getModelKey(), Subnet.class, now));
      }

      // successfulAsList puts null in place of each failed fetch, hence the null check below.
      List<Subnet> subnets = Futures.successfulAsList(subnetTasks).get();

      // add subnet to cachemap for further updates
      Map<ModelKey, Subnet> subnetMap = new ConcurrentHashMap<>();
      for (Subnet subnet : subnets) {
        // failed or missing subnets come back as null
        if (subnet != null) {
          subnetMap.put(subnet.getModelKey(), subnet);
        }
      }

      cidToSubnets.put(cid, subnetMap);
      // build subnet tree for lookup ip -> subnet
      cidToSubnetTree.put(cid, buildSubnetTree(subnetMap.values()));
    }

    // Runs after all customers are loaded and visits every manager in nsxInfoMap.
    for (ModelKey nsxMk : nsxInfoMap.keySet()) {
      NSXInfo nsx = nsxInfoMap.get(nsxMk);
      List<ListenableFuture<?>> groupInfoTasks = new ArrayList<>();

      if (nsx.nsxGroupInfo != null) {
        groupInfoTasks.add(pool.submit(() -> {
          try {
            updateGroupInfo(nsx.nsxGroupInfo, now);
          } catch (Exception e) {
            logger.error("error updating group info " + nsx.nsxGroupInfo, e);
          }
        }));
      }
      // The group must be loaded before nsxGroupInfoMap is read below.
      Futures.successfulAsList(groupInfoTasks).get();

      Set<ModelKey> toLoad = new HashSet<>(nsx.invEntities);
      ModelKey nsxGroupInfo = nsx.nsxGroupInfo;
      if (nsxGroupInfo != null) {
        Set<ModelKey> univEntities = nsxGroupInfoMap.get(nsxGroupInfo);
        if (univEntities != null) {
          toLoad.addAll(univEntities);
        }
      }
      // Sets already loaded for an earlier manager, such as a shared universal set, are not
      // fetched again.
      toLoad.removeAll(ipsetInfoMap.keySet());
      toLoad.removeAll(sgInfoMap.keySet());

      List<ListenableFuture<?>> entityTasks = new ArrayList<>();
      for (ModelKey entity : toLoad) {
        entityTasks.add(pool.submit(() -> {
          if (IPSET_TYPES.contains(entity.getObjectType())) {
            try {
              updateIpSetInfo(entity, now);
            } catch (Exception e) {
              logger.error("error updating ipset info " + entity, e);
            }
          } else if (SG_TYPES.contains(entity.getObjectType())) {
            try {
              updateSgInfo(entity, now);
            } catch (Exception e) {
              logger.error("error updating sg info " + entity, e);
            }
          }
        }));
      }
      Futures.successfulAsList(entityTasks).get();
      // Built only after this manager's own and universal sets are cached.
      index(nsxMk);
    }
  }

  /**
   * Each subnet becomes one interval, with bounds from IpAddressUtils.getRange on its CIDR.
   * Subnets without a CIDR are skipped, and empty or null input gives an empty tree.
   */
  private IntervalTreeIndex<Subnet> buildSubnetTree(final Collection<Subnet> subnets) {
    List<IntervalTreeIndex.Node<Subnet>> ips = Lists.newArrayList();
    if (NullOrEmpty.isFalse(subnets)) {
      for (Subnet subnet : subnets) {
        IpAddress cidr = subnet.getCidr();
        if (cidr == null) {
          continue;
        }
        Pair<Long, Long> range = IpAddressUtils.getRange(cidr);
        ips.add(new IntervalTreeIndex.Node<>(range.getLeft(), range.getRight(), subnet));
      }
    }
    return new IntervalTreeIndex<>(ips);
  }

  /**
   * Returns an empty set if the policy manager is absent at atTs or has no inventory set;
   * otherwise it expands that set.
   */
  private Set<ModelKey> getNsxPolicyManagerEntities(ModelKey nsxtMk, long atTs) throws Exception {
    NSXPolicyManager nsxPolicyManager = ConfigStoreUtils.retrieveCanonicalObject(configStore, nsxtMk, NSXPolicyManager.class, atTs).orNull();
    if (nsxPolicyManager == null || NullOrEmpty.isTrue(nsxPolicyManager.getInventorySet())) {
      return Collections.emptySet();
    }
    return getInventorySetEntities(atTs, nsxPolicyManager.getInventorySet());
  }

  /**
   * Returns an empty set if the NSX-T manager is absent at atTs or has no inventory set; otherwise
   * it expands that set.
   */
  private Set<ModelKey> getNsxtEntities(ModelKey nsxtMk, long atTs) throws Exception {
    Optional<NSXTManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, nsxtMk, NSXTManager.class, atTs);
    NSXTManager nsxtManager = nsxManagerOptional.orNull();
    if (nsxtManager == null || NullOrEmpty.isTrue(nsxtManager.getInventorySet())) {
      return Collections.emptySet();
    }
    return getInventorySetEntities(atTs, nsxtManager.getInventorySet());
  }

  /**
   * Returns an empty set if the NSX manager is absent at atTs or has no inventory set; otherwise
   * it expands that set.
   */
  private Set<ModelKey> getNsxEntities(ModelKey nsxMk, long atTs) throws Exception {
    Optional<NSXManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, nsxMk, NSXManager.class, atTs);
    NSXManager nsxManager = nsxManagerOptional.orNull();
    if (nsxManager == null || NullOrEmpty.isTrue(nsxManager.getInventorySet())) {
      return Collections.emptySet();
    }
    return getInventorySetEntities(atTs, nsxManager.getInventorySet());
  }

  /**
   * Fetches every inventory of a listed type in parallel and returns the union of their member
   * keys, e.g. members {A,B} and {B,C} give {A,B,C}. Members of other types are kept here and
   * ignored later by index.
   */
  private Set<ModelKey> getInventorySetEntities(long ts, Set<Reference> inventorySet) throws Exception {
    List<ListenableFuture<InventoryData>> invTasks = new ArrayList<>();
    for (Reference ref : inventorySet) {
      ModelKey invMk = ref.getModelKey();
      int ot = invMk.getObjectType();
      if (INV_TYPES.contains(ot)) {
        invTasks.add(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, invMk, InventoryData.class, ts));
      }
    }

    List<InventoryData> invs = Futures.successfulAsList(invTasks).get();
    if (NullOrEmpty.isTrue(invs)) {
      return Collections.emptySet();
    }

    Set<ModelKey> entities = new HashSet<>();
    for (InventoryData inv : invs) {
      // A failed or missing inventory comes back as null from successfulAsList.
      if (inv == null) {
        continue;
      }
      inv.getInventory().getMemberModelKeyList()
          .stream()
          .map(ModelKey::create)
          .forEach(entities::add);
    }
    return entities;
  }

  /**
   * An absent policy manager loses its entry, so the next index removes its tree. Otherwise a
   * fresh STANDALONE entry with no group replaces the old one and keeps its set keys. The
   * inventory set itself is read only in init; after that, membership changes arrive through
   * updateNsxInvMembership.
   */
  private void updateNsxPolicyManagerInfo(ModelKey mk, long atTs) throws Exception {
    NSXPolicyManager nsxPolicyManager = ConfigStoreUtils.retrieveCanonicalObject(configStore, mk, NSXPolicyManager.class, atTs).orNull();
    if (nsxPolicyManager == null) {
      logger.warn("null nsxt manager {} at time {}", mk, atTs);
      nsxInfoMap.remove(mk);
      return;
    }
    NSXInfo info = new NSXInfo();
    info.role = ManagerRoleType.STANDALONE;
    NSXInfo prev = nsxInfoMap.get(mk);
    if (prev != null) {
      info.invEntities.addAll(CollectionUtils.emptyIfNull(prev.invEntities));
    }
    nsxInfoMap.put(mk, info);
  }

  /**
   * Same replacement as for policy managers: the role is always STANDALONE, no group is set and
   * the previous set keys are kept.
   */
  private void updateNsxtInfo(ModelKey mk, long atTs) throws Exception {
    Optional<NSXTManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, mk, NSXTManager.class, atTs);

    NSXTManager nsxtManager = nsxManagerOptional.orNull();
    if (nsxtManager == null) {
      logger.warn("null nsxt manager {} at time {}", mk, atTs);
      nsxInfoMap.remove(mk);
      return;
    }
    NSXInfo info = new NSXInfo();
    info.role = ManagerRoleType.STANDALONE;
    NSXInfo prev = nsxInfoMap.get(mk);
    if (prev != null) {
      info.invEntities.addAll(CollectionUtils.emptyIfNull(prev.invEntities));
    }
    nsxInfoMap.put(mk, info);
  }

  /**
   * Role and group key come from the stored manager; the previous set keys are copied so a manager
   * refresh does not empty its index.
   */
  private void updateNsxInfo(ModelKey mk, long atTs) throws Exception {
    Optional<NSXManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(
        configStore, mk, NSXManager.class, atTs);
    NSXManager nsxManager = nsxManagerOptional.orNull();
    if (nsxManager == null) {
      logger.warn("null nsx manager {} at time {}", mk, atTs);
      nsxInfoMap.remove(mk);
      return;
    }

    NSXInfo info = new NSXInfo();
    info.role = nsxManager.getRole();
    Reference nsxManagerGroup = nsxManager.getNsxManagerGroup();
    if (nsxManagerGroup != null) {
      info.nsxGroupInfo = nsxManagerGroup.getModelKey();
    }

    NSXInfo prev = nsxInfoMap.get(mk);
    if (prev != null) {
      info.invEntities.addAll(CollectionUtils.emptyIfNull(prev.invEntities));
    }
    nsxInfoMap.put(mk, info);
  }

  /**
   * Stores the union of the group's universal IP sets and SGs; an absent group is removed from the
   * map.
   */
  private void updateGroupInfo(ModelKey mk, long atTs) throws Exception {
    Optional<NSXManagerGroupInfo> groupOpt = ConfigStoreUtils.retrieveCanonicalObject(
        configStore, mk, NSXManagerGroupInfo.class, atTs);
    NSXManagerGroupInfo groupInfo = groupOpt.orNull();

    if (groupInfo == null) {
      logger.warn("null groupinfo {} found at ts {}", mk, atTs);
      nsxGroupInfoMap.remove(mk);
      return;
    }

    Set<ModelKey> univIpSets = groupInfo.getUniversalIPSets().stream().map(Reference::getModelKey)
        .collect(Collectors.toSet());
    Set<ModelKey> univSgs = groupInfo.getUniversalSGs().stream().map(Reference::getModelKey)
        .collect(Collectors.toSet());

    Set<ModelKey> allMembers = new HashSet<>();
    allMembers.addAll(univIpSets);
    allMembers.addAll(univSgs);
    nsxGroupInfoMap.put(mk, allMembers);
  }

  private void updateIpSetInfo(ModelKey mk, long atTs) throws Exception {
    IPSet ipset = ConfigStoreUtils.retrieveCanonicalObjectAsync(
        configStore, mk, IPSet.class, atTs).get();
    if (ipset == null) {
      ipsetInfoMap.remove(mk);
      return;
    }
    // IpSetInfo reads the manager key, so an IP set without a manager throws here, and the caller
    // logs and skips it.
    Preconditions.checkNotNull(ipset.getManager());
    ipsetInfoMap.put(mk, new IpSetInfo(ipset));
  }

  /**
   * Reads the runtime object, its range entity and its name in sequence at atTs. A missing range
   * entity still caches the SG, but with no ranges, so it adds no nodes.
   */
  private void updateSgInfo(ModelKey mk, long atTs) throws Exception {
    SecurityGroupRuntime sg = ConfigStoreUtils.retrieveObjectAsync(configStore, mk,
        BaseCoreEntity.PropertyName._runtime.name(), SecurityGroupRuntime.class, atTs).get();
    if (sg == null) {
      sgInfoMap.remove(mk);
      return;
    }
    // An SG without a range reference is dropped entirely and disappears from its manager's tree
    // at the next rebuild.
    if (sg.getRangeAndIpInclusions() == null || sg.getRangeAndIpInclusions().getModelKey() == null) {
      sgInfoMap.remove(mk);
      return;
    }

    Preconditions.checkNotNull(sg.getManager());
    GONumericRangeEntity goNumericRangeEntity = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, sg.getRangeAndIpInclusions().getModelKey(), GONumericRangeEntity.class, atTs).get();
    String sgName = ConfigStoreUtils.retrieveNameAsync(configStore, mk, atTs).get();
    Reference sgReference = Reference.createRef(mk, sgName);
    ModelKey mgrMk = sg.getManager().getModelKey();
    Set<IPNumericRange> ipNumericRanges = goNumericRangeEntity != null ? goNumericRangeEntity.getIpRanges() : Sets.newHashSet();
    sgInfoMap.put(mk, new SgInfo(sgReference, mgrMk, ipNumericRanges));
  }

  /**
   * Rebuilds the manager's whole tree from the current caches. It removes the tree if the manager
   * is gone. For a manager with a null role it returns without touching indexes, so any earlier
   * tree stays in place.
   */
  private void index(ModelKey nsxMk) {
    if (!nsxInfoMap.containsKey(nsxMk)) {
      logger.info("removing index for nsx = {}", nsxMk);
      indexes.remove(nsxMk);
      return;
    }
    NSXInfo nsx = nsxInfoMap.get(nsxMk);
    if (nsx.role == null) {
      logger.warn(
          "!! nsx {} has incomplete information and is being skipped from indexing !!",
          nsxMk);
      return;
    }
    List<IntervalTreeIndex.Node<Reference>> nodes = new ArrayList<>();
    for (ModelKey entity : nsx.invEntities) {
      if (IPSET_TYPES.contains(entity.getObjectType())) {
        IpSetInfo info = ipsetInfoMap.get(entity);
        if (info != null) {
          nodes.addAll(info.nodes());
        }
      } else if (SG_TYPES.contains(entity.getObjectType())) {
        SgInfo info = sgInfoMap.get(entity);
        if (info != null) {
          nodes.addAll(info.nodes());
        }
      }
    }

    // only for secondary nsx, look at universal sets as well
    if (nsx.role == ManagerRoleType.SECONDARY && nsx.nsxGroupInfo != null) {
      Set<ModelKey> univEntities = nsxGroupInfoMap.get(nsx.nsxGroupInfo);
      if (univEntities != null) {
        for (ModelKey entity : univEntities) {
          if (IPSET_TYPES.contains(entity.getObjectType())) {
            IpSetInfo info = ipsetInfoMap.get(entity);
            if (info != null) {
              nodes.addAll(info.nodes());
            }
          } else if (SG_TYPES.contains(entity.getObjectType())) {
            SgInfo info = sgInfoMap.get(entity);
            if (info != null) {
              nodes.addAll(info.nodes());
            }
          }
        }
      }
    }

    logger.info("nsx = {} total nodes = {}", nsxMk, nodes.size());
    // The new tree is put in one step, so readers see either the old tree or the complete new one.
    IntervalTreeIndex<Reference> index = new IntervalTreeIndex<>(nodes);
    indexes.put(nsxMk, index);
  }

  private static class SgInfo {
    private Reference reference;
    private ModelKey mgrMk;
    private long[] ipNumericRanges;

    SgInfo(Reference sgReference, ModelKey mgrMk, Set<IPNumericRange> ipNumericRangeSet) {
      this.reference = sgReference;
      this.mgrMk = mgrMk;
      int index = 0;
      this.ipNumericRanges = new long[ipNumericRangeSet.size()];
      for (IPNumericRange range : ipNumericRangeSet) {
        this.ipNumericRanges[index++] = (ByteUtils.packTwoInts((int) range.getStart(), (int) range.getEnd()));
      }
    }

    /**
     * Produces one node per stored range, all carrying this group's reference.
     */
    private List<IntervalTreeIndex.Node<Reference>> nodes() {
      List<IntervalTreeIndex.Node<Reference>> nodes = new ArrayList<>();
      for (Long range : this.ipNumericRanges) {
        nodes.add(new IntervalTreeIndex.Node<>(ByteUtils.intToUnsigned(ByteUtils
            .getLeftInt(range)), ByteUtils.intToUnsigned(ByteUtils.getRightInt(range)), reference));
      }
      return nodes;
    }

    @Override
    public String toString() {
      return "SgInfo{"
          + "reference=" + reference
          + ", mgrMk=" + mgrMk
          + ", ipNumericRanges=" + Arrays.toString(ipNumericRanges)
          + '}';
    }
  }

  /**
   * Holds the group's address entries, each turned into a range by getRange, and its explicit
   * ranges, both packed as in SgInfo.
   */
  private static class IpSetInfo {
    private Reference reference;
    private ModelKey mgrMk;
    private long[] ipAddresses;
    private long[] ranges;

    IpSetInfo(IPSet ipset) {
      this.reference = Reference.createCanonicalRef(ipset);
      this.mgrMk = ipset.getManager().getModelKey();
      int index = 0;
      this.ipAddresses = new long[ipset.getIpAddresses().size()];
      for (IpAddress ipAddress : ipset.getIpAddresses()) {
        Pair<Long, Long> range = IpAddressUtils.getRange(ipAddress);
        this.ipAddresses[index++] = (ByteUtils
            .packTwoInts(range.getLeft().intValue(), range.getRight().intValue()));
      }
      index = 0;
      this.ranges = new long[ipset.getIpAddressRanges().size()];
      for (IpAddressRange range : ipset.getIpAddressRanges()) {
        this.ranges[index++] = (ByteUtils.packTwoInts((int) range.getStart(), (int) range.getEnd()));
      }
    }

    /**
     * Addresses come first, then ranges, all with the same reference; getGroups merges any
     * overlaps into one result.
     */
    private List<IntervalTreeIndex.Node<Reference>> nodes() {
      List<IntervalTreeIndex.Node<Reference>> nodes = new ArrayList<>();
      for (Long ipAddress : this.ipAddresses) {
        nodes.add(new IntervalTreeIndex.Node<>(ByteUtils.intToUnsigned(
            ByteUtils.getLeftInt(ipAddress)), ByteUtils.intToUnsigned(ByteUtils.getRightInt(ipAddress)),
            reference));
      }
      for (Long range : this.ranges) {
        nodes.add(new IntervalTreeIndex.Node<>(ByteUtils.intToUnsigned(
            ByteUtils.getLeftInt(range)), ByteUtils.intToUnsigned(ByteUtils.getRightInt(range)), reference));
      }
      return nodes;
    }

    @Override
    public String toString() {
      return "IpSetInfo{" +
          "reference=" + reference +
          ", mgrMk=" + mgrMk +
          ", ipAddresses=" + Arrays.toString(ipAddresses) +
          ", ranges=" + Arrays.toString(ranges) +
          '}';
    }
  }

  /**
   * A null role marks a placeholder that index skips. The set keys in invEntities are filled by
   * init and updateNsxInvMembership, and copied by every manager refresh.
   */
  private static class NSXInfo {
    private ManagerRoleType role;
    private ModelKey nsxGroupInfo;
    private final Set<ModelKey> invEntities = new HashSet<>();
  }
}
