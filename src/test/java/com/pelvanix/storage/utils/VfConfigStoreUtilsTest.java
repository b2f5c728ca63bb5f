package com.pelvanix.storage.utils;

import static org.junit.Assert.assertEquals;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class VfConfigStoreUtilsTest {

    @Test
    public void splitsGuidAtFirstSeparator() {
        assertEquals(Pair.of("mgr-1", "vm-7:nic_0"), VfConfigStoreUtils.getManagerVendorIdPair("mgr-1:vm-7:nic_0"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsGuidWithoutManager() {
        VfConfigStoreUtils.getManagerVendorIdPair("vm-7");
    }
}
