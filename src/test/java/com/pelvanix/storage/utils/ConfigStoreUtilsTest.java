/*
 * Stores a Cisco L3 switch under one guid at several times and checks how ConfigStoreUtils
 * versions it. A read returns the version in force at the given time, an unchanged write adds no
 * version and no change event, and a delete is reported only within a threshold window. Writes
 * pass the shared ChangeEventQueue, which the tests drain to count events.
 */
package com.pelvanix.storage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;

import org.junit.Test;

/**
 * The temporal rules of the config store that the store programs rest on.
 */
public class ConfigStoreUtilsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
    private final ChangeEventQueue changes = new ChangeEventQueue();

    /**
     * Every call uses guid sw-1, so repeated calls reach one entity, and each call expects the
     * left of the returned pair to be true.
     */
    private ModelKey storeSwitch(String hostname, long time) {
        CiscoL3SwitchDevice device = new CiscoL3SwitchDevice();
        device.setObjectGuid("sw-1");
        device.setHostname(hostname);
        assertTrue(ConfigStoreUtils.store(1, store, device, CANONICAL, time, true, changes).getLeft());
        return device.getModelKey();
    }

    private String hostnameAt(ModelKey key, long time) throws Exception {
        ConfigStore.ValueWithVersion<CiscoL3SwitchDevice> version =
                ConfigStoreUtils.getWithVersion(store, key, CANONICAL, CiscoL3SwitchDevice.class, time).get();
        // No version, or a version with no value, both read as null.
        return version == null || version.value == null ? null : version.value.getHostname();
    }

    @Test
    public void readsTheVersionInForceAtEachTime() throws Exception {
        ModelKey key = storeSwitch("core1", 1000);
        // The same guid yields the same model key.
        assertEquals(key, storeSwitch("core2", 2000));
        // At 999 nothing exists yet; core1 holds from 1000 until core2 takes over at 2000.
        assertNull(hostnameAt(key, 999));
        assertEquals("core1", hostnameAt(key, 1999));
        assertEquals("core2", hostnameAt(key, 5000));
        // Each of the two writes changed content, and each gave one event.
        assertEquals(2, changes.drain().size());
    }

    @Test
    public void sameContentWritesNoVersionAndNoChangeEvent() {
        storeSwitch("core1", 1000);
        changes.drain();
        CiscoL3SwitchDevice same = new CiscoL3SwitchDevice();
        same.setObjectGuid("sw-1");
        same.setHostname("core1");
        // The hostname equals the stored one, so the left of the pair is false and no event is
        // queued.
        assertFalse(ConfigStoreUtils.store(1, store, same, CANONICAL, 3000, true, changes).getLeft());
        assertTrue(changes.drain().isEmpty());
    }

    @Test
    public void deleteCountsOnlyWithinTheThreshold() throws Exception {
        ModelKey key = storeSwitch("core1", 1000);
        // Nothing has been deleted yet.
        assertFalse(ConfigStoreUtils.deletedInLastThresholdTime(key, store, 500, 1500));
        assertTrue(ConfigStoreUtils.delete(1, store, key, CANONICAL, 2000, true, changes).getLeft());
        assertNull(hostnameAt(key, 2100));
        // The delete at 2000 falls within 500 of 2500 (2500 − 500 = 2000), while at 2501 it lies
        // just outside the window.
        assertTrue(ConfigStoreUtils.deletedInLastThresholdTime(key, store, 500, 2500));
        assertFalse(ConfigStoreUtils.deletedInLastThresholdTime(key, store, 500, 2501));
    }
}
