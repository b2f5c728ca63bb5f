/*
 * Stores, for each manager, the set of security group model keys marked as having excluded
 * members, in a key-value store partitioned by customer id. The set is serialized as an
 * SGExclusionInfo protobuf and Base64-encoded under a key derived from the manager key. Reads
 * decode it the same way. Read and write failures are logged rather than thrown, so a missing
 * entry and a failed read both give callers an empty set.
 */
package com.pelvanix.programs.groups;

import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SGExclusionInfo;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for storing SecurityGroups with Excluded members.
 */
public class SGExclusionStore {
  private static final Logger logger = LoggerFactory.getLogger(SGExclusionStore.class);
  /**
   * The manager key's string form is embedded here, giving one entry per manager within the
   * customer partition passed alongside it.
   */
  private static final String KEY_FORMAT = "SGWithExclusion-%s";
  private final ConfigStore.KeyValueStore keyValStore;

  public SGExclusionStore(ConfigStore configStore) {
    this.keyValStore = configStore.getKeyValStore();
  }

  public Set<ModelKey> getSGsWithExcludedMembers(ModelKey managerMk) {
    SGExclusionInfo sgExclusionInfo = null;
    try {
      // Blocks on the store's future, so a lookup error or interruption lands in the catch below
      // instead of reaching the caller.
      String val = keyValStore.get(managerMk.getCustomerId(), getSGExclusionInfoKey(managerMk)).get();
      if (val != null) {
        // Reverses the write path: Base64 text to bytes, then bytes merged into a fresh protobuf
        // builder.
        sgExclusionInfo = SGExclusionInfo.newBuilder().mergeFrom(Base64.getDecoder().decode(val)).build();
      } else {
        logger.warn("No entry found in keyValStore for manager {}", managerMk);
      }
    } catch (Exception e) {
      // Decode and parse errors are caught here too, so a corrupt stored value reads as an empty
      // set.
      logger.error("Error while fetching SGs with exclusion for manager {}", managerMk, e);
    }

    if (sgExclusionInfo != null) {
      return sgExclusionInfo.getSgMkList().stream().map(MkDOUtils::mk).collect(Collectors.toSet());
    } else {
      // Returns a new mutable set rather than null, so callers can iterate or add without a null
      // check.
      return new HashSet<>();
    }
  }

  public void storeSGsWithExcludedMembers(ModelKey managerMk, Set<ModelKey> sgMks) {
    // Keys are converted to their protobuf form before storing, and the set collector drops
    // duplicates.
    SGExclusionInfo sgExclusionInfo =
        SGExclusionInfo.newBuilder().addAllSgMk(sgMks.stream().map(MkDOUtils::mkDO).collect(Collectors.toSet())).build();

    try {
      keyValStore.set(managerMk.getCustomerId(), getSGExclusionInfoKey(managerMk),
          Base64.getEncoder().encodeToString(sgExclusionInfo.toByteArray()), Long.MAX_VALUE).get();
    } catch (Exception e) {
      logger.error("Error while storing SGs with exclusion for manager {}", managerMk, e);
    }
  }

  public void remove(ModelKey managerMk) {
    keyValStore.delete(managerMk.getCustomerId(), getSGExclusionInfoKey(managerMk));
  }

  private String getSGExclusionInfoKey(ModelKey managerMk) {
    return String.format(KEY_FORMAT, managerMk);
  }
}
