package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * A "physical-interface" element of the Junos "show interfaces" output, with its logical
 * interfaces (units) and their addresses. Fields are named after the XML elements they are read
 * from (e.g. admin-status as adminStatus).
 */
public class PhysicalInterface {

    /** The interface name, e.g. "ge-0/0/1" or "ae0". */
    private String name;
    /** "up" or "down". */
    private String adminStatus;
    /** "up" or "down". */
    private String operStatus;
    /** The interface type, e.g. "Ethernet" or "Loopback". */
    private String ifType;
    /** The MTU, a number or "Unlimited". */
    private String mtu;
    /** The speed, e.g. "1000mbps", "10Gbps", "Auto" or "Unlimited". */
    private String speed;
    private String currentPhysicalAddress;
    /** For an aggregate interface, its member interfaces. */
    private LacpMembers lacpMembers;
    private List<LogicalInterface> logicalInterface = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(String adminStatus) {
        this.adminStatus = adminStatus;
    }

    public String getOperStatus() {
        return operStatus;
    }

    public void setOperStatus(String operStatus) {
        this.operStatus = operStatus;
    }

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getMtu() {
        return mtu;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCurrentPhysicalAddress() {
        return currentPhysicalAddress;
    }

    public void setCurrentPhysicalAddress(String currentPhysicalAddress) {
        this.currentPhysicalAddress = currentPhysicalAddress;
    }

    public LacpMembers getLacpMembers() {
        return lacpMembers;
    }

    public void setLacpMembers(LacpMembers lacpMembers) {
        this.lacpMembers = lacpMembers;
    }

    public List<LogicalInterface> getLogicalInterface() {
        return logicalInterface;
    }

    public void setLogicalInterface(List<LogicalInterface> logicalInterface) {
        this.logicalInterface = logicalInterface;
    }

    /**
     * The "lacp-members" of an aggregated ethernet interface: the names of its member interfaces.
     */
    public static class LacpMembers {

        private List<String> lacpMember = new ArrayList<>();

        public List<String> getLacpMember() {
            return lacpMember;
        }

        public void setLacpMember(List<String> lacpMember) {
            this.lacpMember = lacpMember;
        }
    }

    /**
     * A "logical-interface" (unit) of the interface, e.g. "ge-0/0/1.0", with the routing table
     * (VRF) it is in and its address families.
     */
    public static class LogicalInterface {

        private String name;
        /** The routing instance table, e.g. "inet.0" or "blue.inet.0". */
        private String routeTableName;
        private List<AddressFamily> addressFamily = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRouteTableName() {
            return routeTableName;
        }

        public void setRouteTableName(String routeTableName) {
            this.routeTableName = routeTableName;
        }

        /**
         * @return the unit's first address family (an aggregated-ethernet member unit has just
         *         one, "aenet", naming its bundle), or null when it has none
         */
        public AddressFamily getAddressFamily() {
            return addressFamily == null || addressFamily.isEmpty() ? null : addressFamily.get(0);
        }

        /** @return every address family of the unit, e.g. "inet" and "inet6" */
        public List<AddressFamily> getAddressFamilies() {
            return addressFamily;
        }

        public void setAddressFamilies(List<AddressFamily> addressFamily) {
            this.addressFamily = addressFamily;
        }

        /**
         * An "address-family" of a logical interface, e.g. "inet", with its addresses; the family of
         * a member of an aggregated-ethernet bundle names the bundle (ae-bundle-name).
         */
        public static class AddressFamily {

            private String addressFamilyName;
            private String aeBundleName;
            private List<InterfaceAddress> interfaceAddress = new ArrayList<>();

            public String getAeBundleName() {
                return aeBundleName;
            }

            public void setAeBundleName(String aeBundleName) {
                this.aeBundleName = aeBundleName;
            }

            public String getAddressFamilyName() {
                return addressFamilyName;
            }

            public void setAddressFamilyName(String addressFamilyName) {
                this.addressFamilyName = addressFamilyName;
            }

            public List<InterfaceAddress> getInterfaceAddress() {
                return interfaceAddress;
            }

            public void setInterfaceAddress(List<InterfaceAddress> interfaceAddress) {
                this.interfaceAddress = interfaceAddress;
            }
        }
    }

    /**
     * An "interface-address": the local address (ifa-local) and the subnet it is in
     * (ifa-destination, e.g. "10.0.0.0/24").
     */
    public static class InterfaceAddress {

        private String ifaLocal;
        private String ifaDestination;

        public String getIfaLocal() {
            return ifaLocal;
        }

        public void setIfaLocal(String ifaLocal) {
            this.ifaLocal = ifaLocal;
        }

        public String getIfaDestination() {
            return ifaDestination;
        }

        public void setIfaDestination(String ifaDestination) {
            this.ifaDestination = ifaDestination;
        }
    }
}
