/*
 * Describes one end of a path: its model key and its IPv4 address as a host address, plus the VM,
 * interface, virtual server and next hop, depending on which constructor was used. The VM
 * constructor rejects interfaces that have no IP and raises a PathComputationException whose code
 * reflects the guest agent's state. Equality and hashing use only the model key, and the is
 * methods classify the endpoint by that key's object type.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.model.core.AgentConfigStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AgentInfo;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.protobufs.ObjectType;

public class PathEndPoint {

    private IpV4Address ipV4Address;

    private VirtualMachineData epVM;

    private NumberedNetworkInterface epVnic;

    private final ModelKey epModelKey;

    private final String nexthop;

    private Reference natDomain;
    /**
     * Set only by the virtual server constructor and null otherwise.
     */
    private LBCoreVirtualServer epVS = null;

    /**
     * Builds a virtual server endpoint from its egress interface, taking the key and the prefix-32
     * IP from that interface. A new VirtualMachineData holding only that key is stored as the VM,
     * so getVM is not null.
     */
    public PathEndPoint(LBCoreVirtualServer epVS, NumberedNetworkInterface egressRI, String nexthop) {
        this.epVS = epVS;
        this.epVnic = egressRI;
        this.nexthop = nexthop;
        this.epModelKey = egressRI.getModelKey();
        this.ipV4Address = (IpV4Address) IpAddress.create(egressRI.getIPv4Address().getIpAddress(), 32);
        this.epVM = new VirtualMachineData();
        this.epVM.setModelKey(this.epModelKey);
    }

    /**
     * The checks run in order. A null vnic gives 6006. A vnic with no IPv4 addresses gives 6017 if
     * the first agent reports guest tools not running, 6009 if its config status is set and is not
     * one of the four accepted values, and 6001 otherwise. Only the first agent info is inspected,
     * and a VM with no agent infos goes straight to 6001.
     */
    public PathEndPoint(VirtualMachineData vm, NumberedNetworkInterface vnic, String nexthop) {
        this.epVM = vm;
        this.epVnic = vnic;
        this.nexthop = nexthop;
        if (vnic == null) {
            String errorMsg = ErrorCodes.getPathErrorMsg(String.format("No Vnics in VM %s", new Object[] {vm.getName()}));
            throw new PathComputationException(6006, errorMsg);
        }
        if (vnic.getIPv4Addresses() == null || vnic.getIPv4Addresses().isEmpty()) {
            if (!vm.getAgentInfos().isEmpty()) {

                AgentInfo agentInfo = (AgentInfo) vm.getAgentInfos().iterator().next();

                if ("guestToolsNotRunning".equalsIgnoreCase(agentInfo.getStatus())) {

                    String errorMsg = ErrorCodes.getPathErrorMsg(String.format("VMTools not running on VM %s", new Object[] {vm.getName()}));
                    throw new PathComputationException(6017, errorMsg);
                }
                if (agentInfo.getConfigStatus() != null &&
                        !agentInfo.getConfigStatus().equals(AgentConfigStatus.OK) &&
                        !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsCurrent) &&
                        !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedNew) &&
                        !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedOld)) {
                    String errorMsg = ErrorCodes.getPathErrorMsg(
                            String.format("VMTools status shows %s for VM %s. Please ensure proper vmtools version is installed", new Object[] {agentInfo
                                    .getConfigStatus()
                                    .getAgentConfigStatus(), vm
                                    .getName()}));
                    throw new PathComputationException(6009, errorMsg);
                }
            }
            throw new PathComputationException(6001, ErrorCodes.getPathErrorMsg(
                    String.format("Vnic %s does not have an IP Address", new Object[] {vnic.getName()})));
        }
        // The vnic's first IPv4 address is stored with prefix length 32, as a single host address.
        this.ipV4Address = (IpV4Address) IpAddress.create(vnic.getIPv4Address().getIpAddress(), 32);
        this.epModelKey = vnic.getModelKey();
    }

    /**
     * Carries only a key and an address; the VM, vnic and next hop stay null, so callers must not
     * rely on them.
     */
    public PathEndPoint(ModelKey key, IpV4Address destIp) {
        ipV4Address = destIp;
        epModelKey = key;
        epVM = null;
        epVnic = null;
        nexthop = null;
    }


    public IpV4Address getIpV4Address() { return ipV4Address; }

    public VirtualMachineData getVM() { return epVM; }

    public LBCoreVirtualServer getVS() {
        return epVS;
    }

    public NumberedNetworkInterface getVnic() { return epVnic; }

    /**
     * True for VNIC, AWS_INTERFACE and VS_NIC keys.
     */
    public boolean isVnicEp() {
        return (epModelKey.getObjectType() == ObjectType.VNIC.getNumber() || epModelKey
                .getObjectType() == ObjectType.AWS_INTERFACE_VALUE || epModelKey
                .getObjectType() == ObjectType.VS_NIC.getNumber());
    }

    public boolean isUnknownIpEp() {
        return epModelKey.getObjectType() == ObjectType.UNKNOWN_IP_ADDRESS.getNumber();
    }

    /**
     * Tests the stored key, which the virtual server constructor takes from the egress interface.
     */
    public boolean isLBVirtualServerEP() {
        return (epModelKey.getObjectType() == ObjectType.VIRTUAL_SERVER.getNumber());
    }

    public ModelKey getEpModelKey() {
        return epModelKey;
    }

    public String getNexthop() {
        return nexthop;
    }

    @Override
    public String toString() {
        return "PathEndPoint{ipV4Address=" + this.ipV4Address + ", epVM=" + ((this.epVM == null) ? "NULL" : this.epVM
                .getModelKey()) + ", epVnic=" + ((this.epVnic == null) ? "NULL" : this.epVnic
                .getModelKey()) + ", vpVS=" + ((this.epVS == null) ? "NULL" : this.epVS
                .getModelKey()) + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PathEndPoint that = (PathEndPoint) o;
        // Two endpoints with the same key are equal even if their IPs or VMs differ; a null key
        // matches only another null key.
        return (this.epModelKey != null) ? this.epModelKey.equals(that.epModelKey) : ((that.epModelKey == null));
    }

    /**
     * Hashes the key alone, which keeps it consistent with equals; a null key hashes to 0.
     */
    @Override
    public int hashCode() { return (this.epModelKey != null) ? this.epModelKey.hashCode() : 0; }

    public Reference getNatDomain() { return this.natDomain; }

    public void setNatDomain(Reference natDomain) { this.natDomain = natDomain; }

}
