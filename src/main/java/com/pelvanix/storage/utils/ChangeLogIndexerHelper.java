package com.pelvanix.storage.utils;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.model.Indexer;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.storage.config.ChangeLogESIndexer;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Indexes the versions the config store's change log holds after a token into the search index.
 * The change log is split into shards by object id; a helper indexes the changes of its shards
 * only, and each shard's bookmark (the token to go on from) is kept in the key-value store.
 */
public class ChangeLogIndexerHelper {

    /** The shards of the change log (as TimedConfigIndexerProgram divides them among containers). */
    public static final int NUM_SHARDS = 210;

    private static final String BOOKMARK_KEY = "ChangeLogBookmark:";

    /** A change log offset and when the last change before it was written. */
    public static final class ChangeLogToken {
        public final byte[] token;
        public final long createdAt;

        public ChangeLogToken(byte[] token, long createdAt) {
            this.token = token;
            this.createdAt = createdAt;
        }
    }

    /** What one indexing pass did: aborted with a message, or indexed so many up to the token. */
    public static final class Result {
        public final boolean aborted;
        public final String abortMessage;
        public final ChangeLogToken changeLogToken;
        public final long indexed;

        private Result(boolean aborted, String abortMessage, ChangeLogToken changeLogToken, long indexed) {
            this.aborted = aborted;
            this.abortMessage = abortMessage;
            this.changeLogToken = changeLogToken;
            this.indexed = indexed;
        }
    }

    /** Called for each indexed version of the object types it is added for. */
    public interface IndexCallback {
        void indexed(ModelKey modelKey, String propertyName, long timestamp) throws Exception;
    }

    private final ConfigStore uncachedConfigStore;
    private final ChangeLogESIndexer indexer;
    private final ListeningExecutorService executor;
    private final int maxVersionCount;
    private final long batchThresholdCount;
    private final int containerId;
    private final Set<Integer> shards;
    private final Map<Integer, List<IndexCallback>> callbacks = new ConcurrentHashMap<>();

    /**
     * Reads up to maxVersionCount changes a pass from the uncached store and indexes them in batches
     * of batchThresholdCount on the executor. Versions are indexed by reference (the index reads the store), so the value
     * length and byte thresholds do not bound a batch here.
     */
    public ChangeLogIndexerHelper(DataModel dataModel, ConfigStore uncachedConfigStore, ConfigStore configStore,
            ChangeLogESIndexer indexer, ListeningExecutorService executor, int maxVersionCount, long maxConfigLength,
            long batchThresholdBytes, long batchThresholdCount, int indexerThreads, int containerId,
            Set<Integer> shards) {
        this.uncachedConfigStore = uncachedConfigStore;
        this.indexer = indexer;
        this.executor = executor;
        this.maxVersionCount = maxVersionCount;
        this.batchThresholdCount = Math.max(1, batchThresholdCount);
        this.containerId = containerId;
        this.shards = shards;
    }

    public synchronized void addCallback(int objectType, IndexCallback callback) {
        callbacks.computeIfAbsent(objectType, t -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * Indexes the changes after the token that fall in this helper's shards.
     *
     * @return the token after the changes read, with the latest creation time among them (createdAt
     * when none), and how many were indexed; aborted with the cause when reading or indexing failed
     */
    public Result indexVersionsAfter(byte[] token, long createdAt) {
        try {
            ConfigStore.Changes changes = uncachedConfigStore
                    .getChanges(token, maxVersionCount, "config-indexer-" + containerId).get();
            long newCreatedAt = createdAt;
            List<ConfigStore.ChangeLog> owned = new ArrayList<>();
            for (ConfigStore.ChangeLog change : changes.list) {
                newCreatedAt = Math.max(newCreatedAt, change.createdAt());
                if (shards.contains(shardOf(change.oid())) && change.prop() != null) {
                    owned.add(change);
                }
            }
            List<ListenableFuture<?>> batches = new ArrayList<>();
            for (int start = 0; start < owned.size(); start += (int) batchThresholdCount) {
                List<ConfigStore.ChangeLog> batch =
                        owned.subList(start, (int) Math.min(owned.size(), start + batchThresholdCount));
                batches.add(executor.submit(() -> {
                    for (ConfigStore.ChangeLog change : batch) {
                        index(change);
                    }
                    return null;
                }));
            }
            Futures.allAsList(batches).get();
            return new Result(false, null, new ChangeLogToken(changes.offset, newCreatedAt), owned.size());
        } catch (Exception e) {
            return new Result(true, getIndexingAbortMessage(e), null, 0);
        }
    }

    private void index(ConfigStore.ChangeLog change) throws Exception {
        ModelKey modelKey = new ModelKey(change.cid(), change.ot(), change.oid());
        String propertyName = change.prop().name();
        indexer.index(modelKey, propertyName, change.st());
        for (IndexCallback callback : callbacks.getOrDefault(change.ot(), new ArrayList<>())) {
            callback.indexed(modelKey, propertyName, change.st());
        }
    }

    /** @return the shard of the object id, 0 to NUM_SHARDS - 1 */
    public static int shardOf(long objectId) {
        return (int) Math.floorMod(objectId, (long) NUM_SHARDS);
    }

    /** @return the shard's bookmark, null when none is kept */
    public static Indexer.ChangeLogBookmark getBookmark(ConfigStore configStore, int shardId) throws Exception {
        String value = configStore.getKeyValStore().get(0, BOOKMARK_KEY + shardId).get();
        return value == null ? null : Indexer.ChangeLogBookmark.parseFrom(Base64.getDecoder().decode(value));
    }

    public static void saveBookmark(ConfigStore configStore, int shardId, byte[] token, long createdAt)
            throws Exception {
        Indexer.ChangeLogBookmark bookmark = Indexer.ChangeLogBookmark.newBuilder()
                .setToken(ByteString.copyFrom(token)).setCreatedAt(createdAt).build();
        configStore.getKeyValStore().set(0, BOOKMARK_KEY + shardId,
                Base64.getEncoder().encodeToString(bookmark.toByteArray()), Long.MAX_VALUE).get();
    }

    /**
     * @return the time up to which all the shards are indexed: the oldest creation time of their
     * bookmarks; null when none of them has one
     */
    public static Long getLatestIndexedDocTs(ConfigStore configStore, Set<Integer> shards) throws Exception {
        Long oldest = null;
        for (int shardId : shards) {
            Indexer.ChangeLogBookmark bookmark = getBookmark(configStore, shardId);
            if (bookmark != null && (oldest == null || bookmark.getCreatedAt() < oldest)) {
                oldest = bookmark.getCreatedAt();
            }
        }
        return oldest;
    }

    /** @return the root cause of the failure, e.g. "java.io.IOException: disk full" */
    public static String getIndexingAbortMessage(Exception e) {
        return Throwables.getRootCause(e).toString();
    }

    /** @return the bytes in lower-case hex, "" for null */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }
}
