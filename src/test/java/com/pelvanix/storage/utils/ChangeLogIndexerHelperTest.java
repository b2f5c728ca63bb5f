/*
 * Writes two keys into an in-memory config store, then runs ChangeLogIndexerHelper from the oldest
 * change offset with the shard set {3}. It checks what the helper indexes, that a second run from
 * the returned token finds nothing, and that a bookmark saved for shard 3 gives back its time.
 */
package com.pelvanix.storage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ChangeLogESIndexer;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;

import java.util.Collections;

import org.junit.Test;

/**
 * The indexer helper indexes the changes of its shards after a token, and keeps shard bookmarks.
 */
public class ChangeLogIndexerHelperTest {

    @Test
    public void indexesOwnShardsAfterTokenAndKeepsBookmarks() throws Exception {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        // Taken before any write, so the run below starts ahead of both changes.
        byte[] start = store.getOldestChangeOffset().get();
        store.setPropertyAt(new ConfigKey(1, 19, 3), "_canonical", 1000, "{\"a\":1}").get();
        store.setPropertyAt(new ConfigKey(1, 19, 4), "_canonical", 2000, "{\"a\":2}").get();
        ChangeLogESIndexer indexer = ConfigIndexerFactory.getOrCreateChangeLogIndexer(store);
        // A direct executor runs tasks on the calling thread, so the indexing is done when
        // indexVersionsAfter returns.
        ChangeLogIndexerHelper helper = new ChangeLogIndexerHelper(null, store, store, indexer,
                MoreExecutors.newDirectExecutorService(), 100, 1000L, 1000L, 10L, 1, 0, Collections.singleton(3));

        ChangeLogIndexerHelper.Result result = helper.indexVersionsAfter(start, 0L);

        assertFalse(result.aborted);
        assertEquals(1, result.indexed);
        assertEquals(1000, indexer.getLatestIndexedTs());
        // Starting from the returned token, no change is left to index.
        assertEquals(0, helper.indexVersionsAfter(result.changeLogToken.token, 0L).indexed);

        // No bookmark exists yet for shard 3, so the latest indexed time is null.
        assertNull(ChangeLogIndexerHelper.getLatestIndexedDocTs(store, Collections.singleton(3)));
        ChangeLogIndexerHelper.saveBookmark(store, 3, result.changeLogToken.token, 1234L);
        assertEquals(Long.valueOf(1234L), ChangeLogIndexerHelper.getLatestIndexedDocTs(store, Collections.singleton(3)));
        // Each byte prints as two lower-case hex digits: 0 gives 00 and 0xff gives ff.
        assertEquals("00ff", ChangeLogIndexerHelper.bytesToHex(new byte[] {0, (byte) 0xff}));
    }
}
