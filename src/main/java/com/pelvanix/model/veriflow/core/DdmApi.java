package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.cisco.aci.ACIReference;

import java.util.ArrayList;
import java.util.Set;

/**
 * The calls through which the path-verification programs build and edit the device model
 * (devices, interfaces, links, ACL entries, the network), one static method per change.
 */
public final class DdmApi {

    private DdmApi() {
    }

    public static void setId(Device device, String id) {
        device.setId(id);
    }

    public static void setId(Interface intf, String id) {
        intf.setId(id);
    }

    /** The time the device's data was read, as a string. */
    public static void setTimestamp(Device device, String timestamp) {
        device.setTimestamp(timestamp);
    }

    /** Replaces the network's devices with the given ones. */
    public static void setDevices(Network network, Set<Device> devices) {
        network.setDevices(new ArrayList<>(devices));
    }

    public static void setNextHopDeviceId(Link link, String nextHopDeviceId) {
        link.setNextHopDeviceId(nextHopDeviceId);
    }

    public static void setNextHopInterfaceId(Link link, String nextHopInterfaceId) {
        link.setNextHopInterfaceId(nextHopInterfaceId);
    }

    /** The object group the entry's source addresses are matched against. */
    public static void setSourceIpObjectGroupName(AclEntry aclEntry, String objectGroupName) {
        aclEntry.setSourceIpObjectGroupName(objectGroupName);
    }

    /** The object group the entry's destination addresses are matched against. */
    public static void setDestinationIpObjectGroupName(AclEntry aclEntry, String objectGroupName) {
        aclEntry.setDestinationIpObjectGroupName(objectGroupName);
    }

    /** Gives the entry the context it traces back to (e.g. that of the entry it was copied from). */
    public static void addContext(AclEntry aclEntry, ACIReference context) {
        aclEntry.setContext(context);
    }
}
