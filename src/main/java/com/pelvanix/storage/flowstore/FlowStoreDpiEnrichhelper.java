package com.pelvanix.storage.flowstore;

import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VrfNatInfo;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.flow.L2ExtensionHelper;
import com.pelvanix.storage.flowstore.dpi.HttpRow;
import com.pelvanix.storage.flowstore.model.MinEndpointIPEntity;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Enriches DPI rows (see {@link HttpRow}) with the entities of their two sides, the way the flow
 * store program enriches flows, reading through a {@link FlowStoreCache}: the endpoint IP entity
 * of each address, its NAT status, the NIC behind it and that NIC's VM and layer-2 network, or for
 * an address with no NIC the subnet the flow store program attached to the entity, and the names.
 */
public class FlowStoreDpiEnrichhelper {

    /** Whether an address is the target of SNAT (source side) or the original of DNAT (destination side). */
    public enum NatStatus {
        NOT_IN_NAT_RULE,
        /** exactly one NAT rule uses the address */
        USED_IN_NAT_RULE,
        /** several NAT rules (or none, with an entity left) use the address: it cannot be resolved */
        USED_IN_MULTIPLE_NAT_RULES
    }

    /** The object id of the NIC selectNic gives when several NICs carry the address and none can be picked. */
    public static final long NO_SINGLE_NIC = -1;

    /**
     * @return the endpoint IP entity of the side's address in the side's lookup domain at ts, which
     * also becomes the side's IP entity on the row; null when the store holds none
     */
    public static MinEndpointIPEntity getEip(int cid, boolean isSrc, long ts, HttpRow row, FlowStoreCache cache) {
        ModelKey lookupDomain = isSrc ? row.srcLookupDomain : row.dstLookupDomain;
        if (lookupDomain == null) {
            return null;
        }
        MinEndpointIPEntity eip = cache.getEip(ip(row, isSrc), lookupDomain, ts);
        if (eip != null) {
            if (isSrc) {
                row.srcIpEntity = eip.modelKey;
            } else {
                row.dstIpEntity = eip.modelKey;
            }
        }
        return eip;
    }

    /**
     * @return for the source, whether its address is the target of SNAT rules; for the
     * destination, whether its address is the original of DNAT rules: one rule (one VRF NAT info
     * of the NAT IP entity) is USED_IN_NAT_RULE, any other number USED_IN_MULTIPLE_NAT_RULES
     */
    public static NatStatus getNatStatusForIp(int cid, FlowStoreCache cache, HttpRow row, long ts, boolean isSrc) {
        NattedIpEntity natIp = natIpEntity(cache, row, ts, isSrc);
        if (natIp == null) {
            return NatStatus.NOT_IN_NAT_RULE;
        }
        return natIp.getVrfNatInfos().size() == 1 ? NatStatus.USED_IN_NAT_RULE : NatStatus.USED_IN_MULTIPLE_NAT_RULES;
    }

    /**
     * Sets the side's VM to the device of the side's NAT IP entity (the appliance that NATs the
     * address), when the entity has exactly one VRF NAT info with a device.
     */
    public static void setVmForNatIp(int cid, FlowStoreCache cache, HttpRow row, long ts, boolean isSrc) {
        NattedIpEntity natIp = natIpEntity(cache, row, ts, isSrc);
        if (natIp == null || natIp.getVrfNatInfos().size() != 1) {
            return;
        }
        VrfNatInfo natInfo = natIp.getVrfNatInfos().values().iterator().next();
        if (natInfo == null || natInfo.getDevice() == null) {
            return;
        }
        MinModelKey device = new MinModelKey(natInfo.getDevice().getModelKey());
        if (isSrc) {
            row.srcVm = device;
        } else {
            row.dstVm = device;
        }
    }

    private static NattedIpEntity natIpEntity(FlowStoreCache cache, HttpRow row, long ts, boolean isSrc) {
        return cache.getNatIpEntity(
                GuidUtils.getNatIpEntityGuid(isSrc ? NatRuleType.SNAT : NatRuleType.DNAT, ip(row, isSrc)), ts);
    }

    /**
     * Picks the NIC behind the endpoint IP entity, as the flow store program does: none (null: the
     * address is physical) when the entity is missing or has no NIC, the NIC when it has one. Of
     * several, only connected vnics that carry the address count: none gives null, one gives it;
     * when they all sit on the same VM the first is picked; else, leaving out the vnics whose VM is
     * missing or is an HCX interconnect appliance, a single one left is picked. Otherwise several
     * NICs carry the address and none is picked: the result has the object id NO_SINGLE_NIC.
     */
    public static MinModelKey selectNic(FlowStoreCache cache, MinEndpointIPEntity eip, HttpRow row, boolean isSrc,
                                        long ts) {
        if (eip == null || eip.nics.isEmpty()) {
            return null;
        }
        if (eip.nics.size() == 1) {
            return eip.nics.get(0);
        }
        Map<MinModelKey, VnicDO> vnics = new LinkedHashMap<>();
        for (MinModelKey nic : eip.nics) {
            if (nic.ot != ObjectType.VNIC.getNumber()) {
                continue;
            }
            VnicDO vnic = cache.getVnic(nic, ts);
            if (vnic != null && FlowStoreUtils.isConnected(vnic) && carries(vnic, eip.ip)) {
                vnics.put(nic, vnic);
            }
        }
        if (vnics.isEmpty()) {
            return null;
        }
        List<MinModelKey> keys = new ArrayList<>(vnics.keySet());
        if (keys.size() == 1) {
            return keys.get(0);
        }
        VnicDO first = vnics.get(keys.get(0));
        boolean sameVm = vnics.values().stream().allMatch(
                v -> v.hasVirtualMachine() && first.hasVirtualMachine() && v.getVirtualMachine().equals(first.getVirtualMachine()));
        if (sameVm) {
            return keys.get(0);
        }
        List<MinModelKey> candidates = new ArrayList<>();
        for (Map.Entry<MinModelKey, VnicDO> e : vnics.entrySet()) {
            if (!e.getValue().hasVirtualMachine()) {
                continue;
            }
            VirtualMachineData vm = cache.getVm(new MinModelKey(e.getValue().getVirtualMachine().getModelKey()), ts);
            if (vm != null && !L2ExtensionHelper.isHCXInterconnectAppliance(vm)) {
                candidates.add(e.getKey());
            }
        }
        return candidates.size() == 1 ? candidates.get(0) : new MinModelKey(row.cid, ObjectType.VNIC.getNumber(), NO_SINGLE_NIC);
    }

    private static boolean carries(VnicDO vnic, String ip) {
        for (IpAddress address : vnic.getVirtualNicParent().getNumberednetworkinterfaceParent().getIpAddressesList()) {
            if (address.getIpAddress().equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the side's NIC and, for a vnic the store holds, its layer-2 network and VM. Other NIC
     * types are set as the NIC only.
     */
    public static void denormNic(MinModelKey nic, HttpRow row, boolean isSrc, long ts, FlowStoreCache cache,
                                 Logger logger) {
        if (isSrc) {
            row.srcNic = nic;
        } else {
            row.dstNic = nic;
        }
        if (nic.ot != ObjectType.VNIC.getNumber()) {
            logger.debug("Nic={} is not a vnic; only the nic is set", nic);
            return;
        }
        VnicDO vnic = cache.getVnic(nic, ts);
        if (vnic == null) {
            logger.error("no vnic object found for {} at ts {}", nic, ts);
            return;
        }
        if (vnic.getVirtualNicParent().hasLayer2Network()) {
            MinModelKey l2 = new MinModelKey(vnic.getVirtualNicParent().getLayer2Network().getModelKey());
            if (isSrc) {
                row.srcL2Network = l2;
            } else {
                row.dstL2Network = l2;
            }
        }
        if (vnic.hasVirtualMachine()) {
            MinModelKey vm = new MinModelKey(vnic.getVirtualMachine().getModelKey());
            if (isSrc) {
                row.srcVm = vm;
            } else {
                row.dstVm = vm;
            }
        }
    }

    /**
     * Sets the side's subnet to the user-defined subnet the flow store program attached to the
     * endpoint IP entity (the one complete subnet the address falls in), and the side's layer-2
     * network to that subnet's. Nothing is set without an entity, a subnet, or when the subnet is
     * missing or not complete.
     */
    public static void enrichSubnetInfo(FlowStoreCache cache, HttpRow row, long ts, MinEndpointIPEntity eip,
                                        boolean isSrc) {
        if (eip == null || eip.subnet == null) {
            return;
        }
        Subnet subnet = cache.getSubnet(eip.subnet, ts);
        if (subnet == null || !subnet.isComplete()) {
            return;
        }
        MinModelKey l2 = subnet.getL2Network() == null ? null : new MinModelKey(subnet.getL2Network().getModelKey());
        if (isSrc) {
            row.srcSubnet = eip.subnet;
            if (l2 != null) {
                row.srcL2Network = l2;
            }
        } else {
            row.dstSubnet = eip.subnet;
            if (l2 != null) {
                row.dstL2Network = l2;
            }
        }
    }

    /** Sets the names of the VMs, layer-2 networks and subnets of the row, as they were at the row's time. */
    public static void enrichNames(FlowStoreCache cache, HttpRow row) {
        row.srcVmName = name(cache, row.srcVm, row.ts);
        row.dstVmName = name(cache, row.dstVm, row.ts);
        row.srcL2NetworkName = name(cache, row.srcL2Network, row.ts);
        row.dstL2NetworkName = name(cache, row.dstL2Network, row.ts);
        row.srcSubnetName = name(cache, row.srcSubnet, row.ts);
        row.dstSubnetName = name(cache, row.dstSubnet, row.ts);
    }

    private static String name(FlowStoreCache cache, MinModelKey object, long ts) {
        return object == null ? null : cache.getName(object, ts);
    }

    private static String ip(HttpRow row, boolean isSrc) {
        return IpAddressUtils.intToIp(isSrc ? row.srcIp : row.dstIp);
    }
}
