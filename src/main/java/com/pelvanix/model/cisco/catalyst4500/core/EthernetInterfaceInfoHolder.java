package com.pelvanix.model.cisco.catalyst4500.core;

import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the switch mappers read about one interface from CLI output ("show interfaces" and the
 * like) before they build its switch port or router interface from it. A plain holder with
 * public fields, filled field by field while the output is parsed.
 */
public class EthernetInterfaceInfoHolder {

    /** The interface name, e.g. "GigabitEthernet1/0/1". */
    public String name;
    /** The entity id of the interface at its switch. */
    public String entityId;
    /** The vendor id of the interface. */
    public String vendorId;
    /** The guid of the switch port or router interface built from it. */
    public String guid;
    /** Set for an interface the mapper leaves out (e.g. of an ignored type). */
    public boolean skipInterface;
    public boolean isPortChannel;
    public boolean isConnected;
    public String physicalAddress;
    public int mtu;
    /** The speed in bits per second. */
    public Long ifSpeed;
    public IfSpeedStatus ifSpeedStatus;
    public DuplexType duplex;
    public AdministrativeStatus administrativeStatus;
    public OperationalStatus operationalStatus;
    public SwitchPortMode switchPortMode;
    /** The VRF the interface is routed in. */
    public String vrfName;
    public Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    /** The active and passive member ports of a port channel. */
    public List<Reference> activePorts = new ArrayList<>();
    public List<Reference> passivePorts = new ArrayList<>();
    /** The EVPN ethernet segment id of the interface, and its redundancy mode. */
    public String esi;
    public String esiMode;

    /**
     * Copies what was parsed onto the switch port: its name, vendor id, MAC address, MTU, speed,
     * duplex, statuses, port mode and whether it is connected. Fields the parse left unset (null,
     * or 0 for MTU and speed) leave the port's value as it was.
     */
    public void populateSwitchPortInfo(SwitchPort sp) {
        if (name != null) {
            sp.setName(name);
        }
        if (vendorId != null) {
            sp.setVendorId(vendorId);
        }
        if (physicalAddress != null) {
            sp.setPhysicalAddress(physicalAddress);
        }
        if (mtu > 0) {
            sp.setMtu(mtu);
            sp.setMtuSet(true);
        }
        if (ifSpeed != null && ifSpeed > 0) {
            sp.setIfSpeed(ifSpeed);
        }
        if (ifSpeedStatus != null) {
            sp.setIfSpeedStatus(ifSpeedStatus);
        }
        if (duplex != null) {
            sp.setDuplex(duplex);
        }
        if (administrativeStatus != null) {
            sp.setAdministrativeStatus(administrativeStatus);
        }
        if (operationalStatus != null) {
            sp.setOperationalStatus(operationalStatus);
        }
        if (switchPortMode != null) {
            sp.setMode(switchPortMode);
        }
        sp.setConnected(isConnected);
    }

    /**
     * Copies what was parsed onto the router interface: its name and interface name, vendor id,
     * MAC address, MTU, speed, duplex and statuses. Fields the parse left unset (null, or 0 for
     * MTU and speed) leave the interface's value as it was. The addresses and the VRF are set by
     * the mappers themselves.
     */
    public void populateRouterInterfaceInfo(RouterInterface ri) {
        if (name != null) {
            ri.setName(name);
            ri.setInterfaceName(name);
        }
        if (vendorId != null) {
            ri.setVendorId(vendorId);
        }
        if (physicalAddress != null) {
            ri.setPhysicalAddress(physicalAddress);
        }
        if (mtu > 0) {
            ri.setMtu(mtu);
        }
        if (ifSpeed != null && ifSpeed > 0) {
            ri.setIfSpeed(ifSpeed);
        }
        if (ifSpeedStatus != null) {
            ri.setIfSpeedStatus(ifSpeedStatus);
        }
        if (duplex != null) {
            ri.setDuplex(duplex);
        }
        if (administrativeStatus != null) {
            ri.setAdministrativeStatus(administrativeStatus);
        }
        if (operationalStatus != null) {
            ri.setOperationalStatus(operationalStatus);
        }
    }

    @Override
    public String toString() {
        return "EthernetInterfaceInfoHolder{name=" + name + ", guid=" + guid + ", portChannel=" + isPortChannel
                + ", vrf=" + vrfName + ", ips=" + ipAddresses + "}";
    }
}
