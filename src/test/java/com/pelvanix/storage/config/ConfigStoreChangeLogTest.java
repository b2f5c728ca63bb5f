/*
 * Writes versions of one property into an in-memory config store and checks the change log offsets
 * and the version history that readers see.
 */
package com.pelvanix.storage.config;

import static org.junit.Assert.assertEquals;

import com.pelvanix.storage.common.ConfigKey;

import java.util.List;

import org.junit.Test;

/**
 * The change log and version history that watchers and repair programs read.
 */
public class ConfigStoreChangeLogTest {

    @Test
    public void readersStartAtTheEndAndSeeLaterChangesInOrder() throws Exception {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        ConfigKey key = new ConfigKey(1, 19, 7);
        store.setPropertyAt(key, "_canonical", 1000, "{\"a\":1}").get();
        // A null offset with a limit of 0 returns an offset at the current end, so the read below
        // sees only the writes at 2000 and 3000.
        byte[] offset = store.getChanges(null, 0, "test").get().offset;

        store.setPropertyAt(key, "_canonical", 2000, "{\"a\":2}").get();
        // A null value at 3000 ends the version written at 2000.
        store.setPropertyAt(key, "_canonical", 3000, null).get();
        ConfigStore.Changes changes = store.getChanges(offset, 10, "test").get();
        assertEquals(2, changes.list.size());
        // The first change is the 2000 version, still open with end Long.MAX_VALUE; the second
        // closes it with end 3000.
        assertEquals(2000, changes.list.get(0).st());
        assertEquals(Long.MAX_VALUE, changes.list.get(0).ets());
        assertEquals(3000, changes.list.get(1).ets());
        assertEquals(0, store.getChanges(changes.offset, 10, "test").get().list.size());
        // The earlier offset compares as smaller.
        assertEquals(-1, store.changeOffsetComparator().compare(offset, changes.offset));

        // Between 1500 and 3000 there are two versions: the 2000 value, and the deletion at 3000
        // with a null value.
        List<ConfigStore.ValueWithVersion<String>> versions = store.getVersionsBetween(key, "_canonical", 1500, 3000).get();
        assertEquals(2, versions.size());
        assertEquals("{\"a\":2}", versions.get(0).value);
        assertEquals(null, versions.get(1).value);
    }
}
