/*
 * Finds the user defined subnets that changed after a timestamp. For each one, it pairs the
 * subnet's state at its latest version with its state at that timestamp. Version records are
 * fetched in pages until a page comes back empty, keeping the highest version timestamp per model
 * key. Each key then has two snapshots read back from the config store.
 */
package com.pelvanix.programs.subnet.vlanmapping;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VersionInfoDescriptor;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves version of the user defined subnet entity since last provided timestamp
 */
public class UserDefinedSubnetVersionsRetriever {

  /**
   * Page size for each getVersionsSince call.
   */
  private static final int MAX_VERSIONS_COUNT_PER_FETCH = 200;
  private final ConfigStore configStore;
  private final int customerId;

  public UserDefinedSubnetVersionsRetriever(int customerId, ConfigStore configStore) {
    this.configStore = configStore;
    this.customerId = customerId;
  }

  public Collection<VersionInfoDescriptor<UserDefinedSubnet>> getUserDefinedSubnetsSince(
      long sinceTs) throws Exception {
    Map<ModelKey, Long> latestVersions = new HashMap<>();

    // The cursor for the next page; each query asks for versions from one past it.
    long latestVersionSeen = sinceTs;

    List<ConfigStore.VersionInfo> versions = Lists.newArrayList();
    // The loop stops only on an empty page. Example: since 1000 with update timestamps 1005 and
    // 1010 in a page, the next call starts at 1011.
    do {
      versions = (List) configStore
          .getVersionsSince(customerId, latestVersionSeen + 1, MAX_VERSIONS_COUNT_PER_FETCH, false,
              BaseCoreEntity.PropertyName._canonical.name(),
              Collections.singleton(ObjectType.USER_SUBNET.getNumber()),
              UserDefinedSubnetVersionsRetriever.class.getSimpleName())
          .get();
      for (ConfigStore.VersionInfo version : versions) {
        int ot = version.objectType;
        ModelKey mk = new ModelKey(version.customerId, ot, version.objectId);
        // A key seen on several pages keeps its largest version timestamp; the default 0 covers
        // its first sighting.
        latestVersions.put(mk,
            Math.max(version.timestamp, latestVersions.getOrDefault(mk, 0L)));
        // The cursor advances by updateTimestamp, while the per-key value uses timestamp.
        latestVersionSeen = Math.max(latestVersionSeen, version.updateTimestamp);
      }
    } while (versions.size() > 0);

    return segregate(latestVersions, sinceTs);

  }

  private Collection<VersionInfoDescriptor<UserDefinedSubnet>> segregate(
      Map<ModelKey, Long> latestVersions, long sinceTs)
      throws Exception {
    List<VersionInfoDescriptor<UserDefinedSubnet>> descriptors = Lists.newArrayList();
    for (ModelKey mk : latestVersions.keySet()) {
      long latestVer = latestVersions.get(mk);
      //Check for user defined subnet with mk and TS
      Optional<UserDefinedSubnet> latestUdsOptional = ConfigStoreUtils
          .retrieveCanonicalObject(configStore, mk,
              UserDefinedSubnet.class, latestVer);
      Optional<UserDefinedSubnet> prevUdsOptional = ConfigStoreUtils
          .retrieveCanonicalObject(configStore, mk,
              UserDefinedSubnet.class, sinceTs);
      // Either side is null when no canonical object is retrieved for that key at that version.
      UserDefinedSubnet current =
          latestUdsOptional.isPresent() ? latestUdsOptional.get() : null;
      UserDefinedSubnet previous = prevUdsOptional.isPresent() ? prevUdsOptional.get() : null;

      VersionInfoDescriptor<UserDefinedSubnet> descriptor =
          new VersionInfoDescriptor<UserDefinedSubnet>(mk, current, previous);
      descriptors.add(descriptor);
    }
    return descriptors;
  }
}
