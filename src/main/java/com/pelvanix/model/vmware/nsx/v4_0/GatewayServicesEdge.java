/*
 * Describes one edge: its status strings, VM version, a split-brain flag, and three nested trees
 * for appliances, features and virtual NICs. Vnics nest further into sub-interfaces and address
 * groups. The address-group shape defined under Vnic is reused through subclasses by
 * sub-interfaces and by Interface. The outer class and Vnic extend BaseDataEntity, while the other
 * nested holders are plain classes. Every accessor is a plain read or write with no checks or
 * derived values.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical gateway services edge as the programs store it in the config store.
 */
public class GatewayServicesEdge extends BaseDataEntity {
    /**
     * Boxed, so it is null when no index was given; unboxing it straight into an int would throw a
     * NullPointerException.
     */
    private Integer activeVseHaIndex;
    private Appliances appliances;
    /**
     * edgeStatus and status are two separate strings; nothing here derives one from the other or
     * keeps them in step.
     */
    private String edgeStatus;
    /**
     * A wrapper Boolean, so besides true and false it can be null, which callers must handle
     * before using it in a condition.
     */
    private Boolean edgeSummaryApiSuccess;
    private String edgeVmVersion;
    private Features features;
    /**
     * Three-valued like edgeSummaryApiSuccess: null means no value was stored.
     */
    private Boolean splitBrain;
    private String status;
    private Vnics vnics;

    public Integer getActiveVseHaIndex() {
        return activeVseHaIndex;
    }

    public void setActiveVseHaIndex(Integer activeVseHaIndex) {
        this.activeVseHaIndex = activeVseHaIndex;
    }

    public Appliances getAppliances() {
        return appliances;
    }

    public void setAppliances(Appliances appliances) {
        this.appliances = appliances;
    }

    public String getEdgeStatus() {
        return edgeStatus;
    }

    public void setEdgeStatus(String edgeStatus) {
        this.edgeStatus = edgeStatus;
    }

    public Boolean isEdgeSummaryApiSuccess() {
        return edgeSummaryApiSuccess;
    }

    public void setEdgeSummaryApiSuccess(Boolean edgeSummaryApiSuccess) {
        this.edgeSummaryApiSuccess = edgeSummaryApiSuccess;
    }

    public String getEdgeVmVersion() {
        return edgeVmVersion;
    }

    public void setEdgeVmVersion(String edgeVmVersion) {
        this.edgeVmVersion = edgeVmVersion;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public Boolean isSplitBrain() {
        return splitBrain;
    }

    public void setSplitBrain(Boolean splitBrain) {
        this.splitBrain = splitBrain;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Vnics getVnics() {
        return vnics;
    }

    public void setVnics(Vnics vnics) {
        this.vnics = vnics;
    }

    /**
     * The NSX appliances object as the collector sends it, read from JSON.
     */
    public static class Appliances {
        /**
         * Starts as an empty list, so an edge with no appliances returns an empty list and not
         * null, unless a setter stores null; the getter returns this list itself, not a copy.
         */
        private List<Appliance> appliance = new ArrayList<>();

        public List<Appliance> getAppliance() {
            return appliance;
        }

        public void setAppliance(List<Appliance> appliance) {
            this.appliance = appliance;
        }

        /**
         * One appliance member: its high-availability index and the id of its virtual machine,
         * both nullable.
         */
        public static class Appliance {
            private Integer highAvailabilityIndex;
            private String vmId;

            public Integer getHighAvailabilityIndex() {
                return highAvailabilityIndex;
            }

            public void setHighAvailabilityIndex(Integer highAvailabilityIndex) {
                this.highAvailabilityIndex = highAvailabilityIndex;
            }

            public String getVmId() {
                return vmId;
            }

            public void setVmId(String vmId) {
                this.vmId = vmId;
            }
        }
    }

    /**
     * The NSX vnics object as the collector sends it, read from JSON.
     */
    public static class Vnics {
        /**
         * Same empty-list default and shared-reference rule as the appliance list.
         */
        private List<Vnic> vnic = new ArrayList<>();

        public List<Vnic> getVnic() {
            return vnic;
        }

        public void setVnic(List<Vnic> vnic) {
            this.vnic = vnic;
        }

        /**
         * Extends BaseDataEntity, unlike the Appliance entries; its full name is
         * GatewayServicesEdge.Vnics.Vnic.
         */
        public static class Vnic extends BaseDataEntity {
            /**
             * Declared inside Vnic, this name resolves to Vnic.AddressGroups, the base form that
             * sub-interfaces and Interface extend. It is null until set.
             */
            private AddressGroups addressGroups;
            private Integer index;
            /**
             * Primitive boolean, so an unset vnic reads as not connected; the sub-interface field
             * below is a wrapper Boolean and can be null instead.
             */
            private boolean isConnected;
            private String label;
            private Integer mtu;
            private String type;
            /**
             * Null until set: unlike the lists inside the holders, the SubInterfaces holder itself
             * is not created by default, so callers must check it before calling getSubInterface.
             */
            private SubInterfaces subInterfaces;
            private String portgroupId;

            /** @return the portgroup the vnic is connected to; empty when it is on none */
            public String getPortgroupId() {
                return portgroupId;
            }

            public void setPortgroupId(String portgroupId) {
                this.portgroupId = portgroupId;
            }

            public SubInterfaces getSubInterfaces() {
                return subInterfaces;
            }

            public void setSubInterfaces(SubInterfaces subInterfaces) {
                this.subInterfaces = subInterfaces;
            }

            /**
             * The vnic's sub-interfaces (trunk), each on a VLAN or a logical switch.
             */
            public static class SubInterfaces {
                /**
                 * Empty by default and shared with callers through the getter.
                 */
                private List<SubInterface> subInterface = new ArrayList<>();

                public List<SubInterface> getSubInterface() {
                    return subInterface;
                }

                public void setSubInterface(List<SubInterface> subInterface) {
                    this.subInterface = subInterface;
                }

                public static class SubInterface {
                    /**
                     * Inside SubInterface the simple name AddressGroups means the member class
                     * declared in SubInterface, which shadows Vnic.AddressGroups. The field
                     * therefore holds that subclass, which still carries the inherited
                     * addressGroup list.
                     */
                    private AddressGroups addressGroups;
                    private Integer index;
                    /**
                     * Wrapper Boolean with three states: true, false, or null when no value was
                     * stored. The vnic's primitive field has no null state.
                     */
                    private Boolean isConnected;
                    private String label;
                    /**
                     * The logical-switch id and name and vlanId are all nullable, and nothing here
                     * checks that only one kind of attachment is set.
                     */
                    private String logicalSwitchId;
                    private String logicalSwitchName;
                    private Integer mtu;
                    private String name;
                    private Integer vlanId;

                    public AddressGroups getAddressGroups() {
                        return addressGroups;
                    }

                    public void setAddressGroups(AddressGroups addressGroups) {
                        this.addressGroups = addressGroups;
                    }

                    public Integer getIndex() {
                        return index;
                    }

                    public void setIndex(Integer index) {
                        this.index = index;
                    }

                    public Boolean getIsConnected() {
                        return isConnected;
                    }

                    public void setIsConnected(Boolean isConnected) {
                        this.isConnected = isConnected;
                    }

                    public String getLabel() {
                        return label;
                    }

                    public void setLabel(String label) {
                        this.label = label;
                    }

                    public String getLogicalSwitchId() {
                        return logicalSwitchId;
                    }

                    public void setLogicalSwitchId(String logicalSwitchId) {
                        this.logicalSwitchId = logicalSwitchId;
                    }

                    public String getLogicalSwitchName() {
                        return logicalSwitchName;
                    }

                    public void setLogicalSwitchName(String logicalSwitchName) {
                        this.logicalSwitchName = logicalSwitchName;
                    }

                    public Integer getMtu() {
                        return mtu;
                    }

                    public void setMtu(Integer mtu) {
                        this.mtu = mtu;
                    }

                    public String getName() {
                        return name;
                    }

                    public void setName(String name) {
                        this.name = name;
                    }

                    public Integer getVlanId() {
                        return vlanId;
                    }

                    public void setVlanId(Integer vlanId) {
                        this.vlanId = vlanId;
                    }

                    /** A sub-interface's address groups, in the same form as a vnic's. */
                    public static class AddressGroups extends Vnic.AddressGroups {
                    }
                }
            }

            public AddressGroups getAddressGroups() {
                return addressGroups;
            }

            public void setAddressGroups(AddressGroups addressGroups) {
                this.addressGroups = addressGroups;
            }

            public Integer getIndex() {
                return index;
            }

            public void setIndex(Integer index) {
                this.index = index;
            }

            /**
             * The vnic uses isIsConnected on a primitive, and the sub-interface uses
             * getIsConnected on a wrapper; a bean-based mapper derives the property name
             * isConnected from either.
             */
            public boolean isIsConnected() {
                return isConnected;
            }

            public void setIsConnected(boolean isConnected) {
                this.isConnected = isConnected;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public Integer getMtu() {
                return mtu;
            }

            public void setMtu(Integer mtu) {
                this.mtu = mtu;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            /**
             * The base address-group holder. SubInterface.AddressGroups and
             * Interface.AddressGroups extend it without adding members, so code written against
             * this type accepts all three.
             */
            public static class AddressGroups {
                /**
                 * Empty by default; the getter returns this list itself.
                 */
                private List<AddressGroup> addressGroup = new ArrayList<>();

                public List<AddressGroup> getAddressGroup() {
                    return addressGroup;
                }

                public void setAddressGroup(List<AddressGroup> addressGroup) {
                    this.addressGroup = addressGroup;
                }

                /**
                 * One group: a primary address, an optional holder of secondary addresses, and a
                 * prefix length, all nullable.
                 */
                public static class AddressGroup {
                    /**
                     * Kept as text with no parsing or format check.
                     */
                    private String primaryAddress;
                    private SecondaryAddresses secondaryAddresses;
                    /**
                     * Boxed and not range-checked; no network is derived here from this value and
                     * primaryAddress.
                     */
                    private Integer subnetPrefixLength;

                    public String getPrimaryAddress() {
                        return primaryAddress;
                    }

                    public void setPrimaryAddress(String primaryAddress) {
                        this.primaryAddress = primaryAddress;
                    }

                    public SecondaryAddresses getSecondaryAddresses() {
                        return secondaryAddresses;
                    }

                    public void setSecondaryAddresses(SecondaryAddresses secondaryAddresses) {
                        this.secondaryAddresses = secondaryAddresses;
                    }

                    public Integer getSubnetPrefixLength() {
                        return subnetPrefixLength;
                    }

                    public void setSubnetPrefixLength(Integer subnetPrefixLength) {
                        this.subnetPrefixLength = subnetPrefixLength;
                    }
                }
            }
        }
    }
}
