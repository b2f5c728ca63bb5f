package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

/**
 * Checks on NSX-T objects of the model.
 */
public final class NSXTModelUtils {

    private NSXTModelUtils() {
    }

    /**
     * @return true for a layer-2 network of NSX-T: a logical switch or a policy segment
     */
    public static boolean isNSXTL2(ModelKey modelKey) {
        return modelKey != null && (modelKey.getObjectType() == ObjectType.NSXT_L2_NETWORK.getNumber()
                || modelKey.getObjectType() == ObjectType.POLICYMANAGER_SEGMENT.getNumber());
    }

    /**
     * @return true for a standalone VLAN segment of NSX-T: an NSX-T layer 2 network backed by a
     *         VLAN, which stands on a VLAN layer 2 network of its own
     */
    public static boolean isStandaloneVlan(NSXTLayer2Network l2) {
        return l2 != null && l2.getVlanLayer2Network() != null
                && ILayer2Network.BackingNetworkType.VLAN.name().equals(String.valueOf(l2.getBackingNetworkType()));
    }

    /**
     * @return true when the layer 2 network is a standalone VLAN segment of NSX-T
     */
    public static boolean isStandaloneVlan(ILayer2Network l2) {
        // Through Object: the NSX-T layer 2 network is checked by its runtime type.
        Object network = l2;
        return network instanceof NSXTLayer2Network && isStandaloneVlan((NSXTLayer2Network) network);
    }

    /**
     * @return true for a host switch of NSX-T that is a vCenter distributed switch (switch type
     *         "VDS", any case) rather than NSX-T's own host switch
     */
    public static boolean isCvds(NSXTHostVirtualSwitch hostSwitch) {
        return hostSwitch != null && "VDS".equalsIgnoreCase(hostSwitch.getSwitchType());
    }

    /**
     * @return true for a portgroup of an NSX-T overlay segment: a portgroup backed by NSX-T whose
     *         VLANs tag nothing (none, or only VLAN 0); an NSX-T VLAN segment's portgroup carries its VLAN
     */
    public static boolean isOverlayNSXTPg(DistributedVirtualPortgroupData dvpg, Set<Vlan> vlans) {
        if (dvpg == null || dvpg.getPortgroupBackingNetworkType() != PortgroupBackingNetworkType.NSXT) {
            return false;
        }
        if (vlans != null) {
            for (Vlan vlan : vlans) {
                if (vlan.getStart() != 0 || vlan.getEnd() != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
