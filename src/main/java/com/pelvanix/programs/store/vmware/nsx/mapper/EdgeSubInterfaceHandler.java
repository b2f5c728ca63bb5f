/*
 * Builds RouterInterface objects for the sub-interfaces of one NSX edge vNIC and resolves the
 * layer-2 network each attaches to. mapSubInterfaces creates each interface through
 * RouterMapperUtil, sets its status and IPv4 addresses, then calls setL2InRI. setL2InRI picks a
 * VLAN, VXLAN or distributed port group path and reads the entities it needs from the session.
 * Results go into the caller's index map; a sub-interface whose mapping throws is logged and left
 * out.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge;
import com.pelvanix.model.vmware.nsx.v4_0.SecondaryAddresses;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeSubInterfaceHandler {
    private final RouterMapperUtil util;
    private SessionUtils sessionUtils;
    private ISession session;
    private int customerId;

    /**
     * Offset for the device id: a vNIC with index 3 yields "4003", shared by all its
     * sub-interfaces.
     */
    final int DEVICE_ID_BEGIN = 4000;
    public final Logger logger = LoggerFactory.getLogger(getClass());

     /**
      * Package-private; the util and session helpers are bound to the same customer and session.
      */
     EdgeSubInterfaceHandler(int customerId, ISession session) {
        this.customerId = customerId;
        util = new RouterMapperUtil(customerId, session);
        sessionUtils = new SessionUtils(session);
        this.session = session;
    }

    public void mapSubInterfaces(String managerId, Reference routerReference, Reference routerDeviceRef,
                                 String routerGuid,
                                 Map<Integer, RouterInterface> indexToRouterInterfaces,
                                 GatewayServicesEdge.Vnics.Vnic vnic, String routerName) {
        GatewayServicesEdge.Vnics.Vnic.SubInterfaces subInfs = vnic.getSubInterfaces();
        // Without sub-interfaces the caller's map is left untouched.
        if(subInfs == null) {
            return;
        }
        String vnicName = vnic.getName();
        for (GatewayServicesEdge.Vnics.Vnic.SubInterfaces.SubInterface subIn: subInfs.getSubInterface()) {
            try {
                String name = subIn.getName();
                String label = subIn.getLabel();
                // The guid is derived from the router guid and the sub-interface label, not its
                // name.
                String guid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(routerGuid, label);
                // A missing connected flag is treated as disconnected.
                Boolean isSubInterfaceConnected = subIn.getIsConnected() == null ? Boolean.FALSE : Boolean.valueOf(subIn.getIsConnected());
                RouterInterface routerInterface = util.createRouterInterfaceForEdge(guid,
                        Integer.toString(DEVICE_ID_BEGIN + vnic.getIndex().intValue()),
                        ProgramFunctions.getServerNetworkInterfaceName(routerName, vnicName, name),
                        name, vnic.getType(),
                        subIn.getIndex(),
                        routerReference, routerDeviceRef, true, subIn.getMtu(), isSubInterfaceConnected);
                // Disconnected sub-interfaces are forced DOWN on both statuses; connected ones
                // take their status from the vNIC through the util.
                if(!isSubInterfaceConnected) {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                    routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                }else {
                    util.setAdministrativeAndOperationalStatusInEdgeRI(routerInterface,vnic);
                }
                // One set gathers addresses across all address groups of the sub-interface.
                Set<IpAddress> ipV4Addresses = Sets.newHashSet();
                if(subIn.getAddressGroups() != null && subIn.getAddressGroups().getAddressGroup() != null) {
                    for(GatewayServicesEdge.Vnics.Vnic.SubInterfaces.SubInterface.AddressGroups.AddressGroup ag: subIn.getAddressGroups().getAddressGroup()) {
                        if(ag == null) {
                            continue;
                        }
                        int subnetPrefixLength = CommonUtils.toInt(ag.getSubnetPrefixLength());
                        String primaryIp = ag.getPrimaryAddress();

                        // Empty or non-IPv4 values are skipped, so IPv6 addresses never reach the
                        // interface.
                        if(NullOrEmpty.isFalse(primaryIp) && IpAddressUtils.isIPv4Address(primaryIp)) {
                           ipV4Addresses.add(IpAddress.create(primaryIp, subnetPrefixLength, IPAddressType.ENDPOINT));
                        }

                        SecondaryAddresses secondaryIps = ag.getSecondaryAddresses();
                        if(secondaryIps != null && NullOrEmpty.isFalse(secondaryIps.getIpAddress())) {
                            for(String secondaryIp: secondaryIps.getIpAddress()) {
                                if(NullOrEmpty.isFalse(secondaryIp) && IpAddressUtils.isIPv4Address(secondaryIp)) {
                                    ipV4Addresses.add(IpAddress.create(secondaryIp, subnetPrefixLength, IPAddressType.ENDPOINT));
                                }
                            }
                        }
                    }
                }
                // Set even when empty, replacing whatever addresses the created interface held.
                routerInterface.setIpAddresses(ipV4Addresses);
                setL2InRI(subIn, routerInterface, managerId);
                // Keyed by sub-interface index; a repeated index overwrites the earlier entry.
                indexToRouterInterfaces.put(subIn.getIndex(), routerInterface);
            } catch (Exception ex) {
                logger.error("Failed mapping of network interface " + subIn.getName() + " due to exception", ex);
                // Any exception above drops just this sub-interface; the loop moves on to the next
                // one.
                continue;
            }
        }
    }

    private void setL2InRI(GatewayServicesEdge.Vnics.Vnic.SubInterfaces.SubInterface subIn, RouterInterface routerInterface, String managerId) {
        Reference l2Ref = null;
        try {
            // A VLAN id takes precedence over a logical switch id.
            if (subIn.getVlanId() != null) {
                Vlan vlan = new Vlan();
                // A single-VLAN range (start equals end) whose string form keys the guid under the
                // default layer-2 fabric.
                vlan.setStart(subIn.getVlanId());
                vlan.setEnd(subIn.getVlanId());
                String vlanGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                        ILayer2Network.BackingNetworkType.VLAN, vlan.toString());
                l2Ref = sessionUtils.createRef(customerId, vlanGuid, ObjectType.VLAN_L2_NETWORK);
            } else if (subIn.getLogicalSwitchId() != null) {
                // The switch id's form, as judged by VMwareModelUtils.isVxlan, chooses the VXLAN
                // or port group path.
                if (VMwareModelUtils.isVxlan(subIn.getLogicalSwitchId())) {
                    l2Ref = getVxlanRef(subIn, managerId);
                } else {
                    l2Ref = getL2NetworkMkforDvpg(subIn, managerId);
                    // Records the logical switch name as the connected port group on this path.
                    routerInterface.setEdgeSubInterfaceConnectedDvpg(VMwareModelUtils.isVxlan(subIn.getLogicalSwitchId())?null:subIn.getLogicalSwitchName());
                }
            }
            // May store null when neither id is present or a lookup found nothing.
            routerInterface.setLayer2Network(l2Ref);
        }catch (Exception e) {
            // An exception skips setLayer2Network, leaving the interface's layer-2 network unset.
            logger.error("exception while getting dvpg data",e);
        }
    }

    private Reference getVxlanRef(GatewayServicesEdge.Vnics.Vnic.SubInterfaces.SubInterface subIn, String managerId) throws Exception {
        // The management domain guid is derived from the logical switch id and the manager id.
        String vxlanMgmtGuid = VMwareModelUtils.getObjectGuid(subIn.getLogicalSwitchId(), managerId);
        VxlanLayer2ManagementDomain vxlanL2MgmtDomain = (VxlanLayer2ManagementDomain) sessionUtils.get(
                customerId, vxlanMgmtGuid, ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Both misses return null, so the interface gets no layer-2 reference.
        if (vxlanL2MgmtDomain == null) {
            logger.warn("management domain not found for sub interface {} {}",managerId,subIn.getLogicalSwitchId());
            return null;
        }
        if(vxlanL2MgmtDomain.getLayer2Network() == null) {
            logger.warn("layer2 in vxlanmgmtdomain found for sub interface {} {}",managerId,subIn.getLogicalSwitchId());
            return null;
        }
        return vxlanL2MgmtDomain.getLayer2Network();
    }

    private Reference getL2NetworkMkforDvpg(GatewayServicesEdge.Vnics.Vnic.SubInterfaces.SubInterface subIn, String managerId) throws Exception {
        Reference l2NetworkRef = null;
        // The NSX manager is looked up by the hostname extracted from the manager id.
        NSXManager nsxManager = (NSXManager) sessionUtils.get(customerId, CommonUtils.extractHostname(managerId), ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(nsxManager != null ) {
           String vcHostName = nsxManager.getVcHostname();
           logger.info("vchostname for fvpg host name{}",vcHostName);
           // The port group guid uses the prefixed switch id and the vCenter hostname recorded on
           // the manager.
           String dvpgGuid =  VMwareModelUtils.getObjectGuid(VMwareModelUtils.appendPortKeyPrefix(subIn.getLogicalSwitchId()), vcHostName);
           DistributedVirtualPortgroupData dvpgData = (DistributedVirtualPortgroupData) sessionUtils.get(customerId,dvpgGuid,ObjectType.DVPG,BaseCoreEntity.PropertyName._canonical.name()).get();
           if(dvpgData != null && dvpgData.getPortgroupBackingNetworkType() != null) {
               // Backing types other than VLAN and NATIVE leave the reference null.
               switch (dvpgData.getPortgroupBackingNetworkType()) {
                   case VLAN:
                       if(dvpgData.getVlans() == null) {
                           break;
                       }
                       String vlanGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                                    ILayer2Network.BackingNetworkType.VLAN, dvpgData.getVlans().iterator().next().toString());
                         l2NetworkRef = sessionUtils.createRef(customerId, vlanGuid, ObjectType.VLAN_L2_NETWORK);
                         break;
                   case NATIVE:
                       // A TOR-sourced native port group with exactly one VLAN gets a
                       // NATIVE_L2_NETWORK reference whose guid is built as a VLAN network.
                       if(VlanSource.TOR.equals(dvpgData.getVlanSource()) && dvpgData.getVlans() != null && dvpgData.getVlans().size() == 1) {
                           String l2Guid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                                    ILayer2Network.BackingNetworkType.VLAN, dvpgData.getVlans().iterator().next().toString());
                           l2NetworkRef = sessionUtils.createRef(customerId, l2Guid, ObjectType.NATIVE_L2_NETWORK );
                           break;
                        }
                       
                        // Otherwise the native network guid comes from the port group manager's
                        // guid with backing type NONE.
                        String nativeL2SwitchKey = ProgramFunctions.getNativeDeviceL2SwitchKey(dvpgData.getManager().getObjectGuid());
                        String nativeL2Guid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",ILayer2Network.BackingNetworkType.NONE,nativeL2SwitchKey);
                        l2NetworkRef = sessionUtils.createRef(customerId, nativeL2Guid, ObjectType.NATIVE_L2_NETWORK);
                        break;
                   }

                }
            }
            // Null when the manager or port group is missing or no case applied.
            return l2NetworkRef;
        }

}
