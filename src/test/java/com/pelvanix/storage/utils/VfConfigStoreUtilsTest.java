/*
 * Checks how VfConfigStoreUtils splits a guid into a manager and a vendor id. It also checks how
 * it stores the topology links of a customer's snapshot in active and deleted lists and reads them
 * back.
 */
package com.pelvanix.storage.utils;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class VfConfigStoreUtilsTest {

    @Test
    public void splitsGuidIntoItsManagerAndVendorId() {
        // In the bracketed form the first bracket is the manager and the outer bracket's content
        // is the vendor id. The pipe form splits at the first pipe only.
        assertEquals(Pair.of("mgr-1", "[dvs-7]-[host-9]"), VfConfigStoreUtils.getManagerVendorIdPair("[mgr-1]-[[dvs-7]-[host-9]]"));
        assertEquals(Pair.of("mgr-1", "tn-1|hs-1"), VfConfigStoreUtils.getManagerVendorIdPair("mgr-1|tn-1|hs-1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsGuidWithoutManager() {
        // A guid in neither form has no manager and is rejected.
        VfConfigStoreUtils.getManagerVendorIdPair("vm-7");
    }

    @Test
    public void allTiLinksAreTheActiveThenTheDeletedOnes() {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        ModelKey snapMK = VfSnapshotUtils.getSnapshotMk(7, store);
        Pair<String, String> ab = Pair.of("7:603:1", "7:603:2");
        Pair<String, String> bc = Pair.of("7:603:2", "7:603:3");
        // Active links a-b and b-c go under the snapshot's TI-links key; the deleted list holds
        // d-e and a-b again.
        VfConfigStoreUtils.storeLinksFromTI(store, 7, Arrays.asList(ab, bc), VfConfigStoreUtils.getKeyForTILinks(snapMK));
        VfConfigStoreUtils.storeLinksFromTI(store, 7, Arrays.asList(Pair.of("7:603:4", "7:603:5"), ab),
                VfConfigStoreUtils.getKeyForDeletedTILinks(snapMK));

        assertEquals(Arrays.asList(ab, bc), VfConfigStoreUtils.getActiveLinksFromTI(store, 7));
        // All links are the active ones first, then deleted ones not already present, so a-b
        // appears once.
        assertEquals(Arrays.asList(ab, bc, Pair.of("7:603:4", "7:603:5")), VfConfigStoreUtils.getAllLinksFromTI(store, 7));
        // Customer 8 has no links stored, which gives an empty list.
        assertEquals(Collections.emptyList(), VfConfigStoreUtils.getActiveLinksFromTI(store, 8));
    }
}
