package com.pelvanix.model.core.utils;

import com.pelvanix.model.pan.core.PANAddressData;
import com.pelvanix.model.pan.core.PANAddressGroupData;
import com.pelvanix.model.pan.core.PANDeviceGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Helpers for PAN.
 */
public final class PANHelper {
    private PANHelper() {
    }

    /**
     * Clears what the store program fills from the vendor snapshot (every field of the address;
     * its identity stays), so that a reused stored object keeps nothing stale.
     */
    public static void resetPrimaryData(PANAddressData address) {
        address.setDescription(null);
        address.setDeviceGroup(null);
        address.setFqdn(null);
        address.setIpsRawValue(null);
        address.setNumericRanges(new ArrayList<>());
        address.setShared(false);
    }

    /** Clears every field of the address group the store program fills; its identity stays. */
    public static void resetPrimaryData(PANAddressGroupData group) {
        group.setAssociatedSg(null);
        group.setDescription(null);
        group.setDeviceGroup(null);
        group.setFilter(null);
        group.setMembers(new LinkedHashSet<>());
        group.setShared(false);
    }

    /** Clears every field of the device group the store program fills; its identity stays. */
    public static void resetPrimaryData(PANDeviceGroup deviceGroup) {
        deviceGroup.setAddressGroups(null);
        deviceGroup.setAddresses(null);
        deviceGroup.setAncestorDeviceGroups(new LinkedHashSet<>());
        deviceGroup.setChildDeviceGroups(new LinkedHashSet<>());
        deviceGroup.setClusters(new LinkedHashSet<>());
        deviceGroup.setContainsVMSeries(false);
        deviceGroup.setDescendantDeviceGroups(new LinkedHashSet<>());
        deviceGroup.setLogicalDevices(new LinkedHashSet<>());
        deviceGroup.setPanFirewall(null);
        deviceGroup.setParentDeviceGroup(null);
        deviceGroup.setServiceDefinition(null);
        deviceGroup.setSharedAddressGroups(null);
        deviceGroup.setSharedAddresses(null);
        deviceGroup.setVirtualSystems(new LinkedHashSet<>());
    }
}
