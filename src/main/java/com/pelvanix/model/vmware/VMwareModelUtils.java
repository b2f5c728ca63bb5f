package com.pelvanix.model.vmware;

import com.pelvanix.model.core.system.ModelKey;
import org.apache.commons.lang3.tuple.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Guids and names of the VMware model. An object's guid is its manager id and its id at the
 * manager (a managed object reference value, an NSX object id, ...), each in brackets and joined
 * by '-' ("[vc1]-[vm-12]"), the form the programs split guids by; both can be read back from it.
 * Parts of composite ids are joined by ':'.
 */
public final class VMwareModelUtils {

    private static final String SEPARATOR = ":";
    /** Between the manager id and the vendor id of a guid. */
    private static final String GUID_SEPARATOR = "]-[";
    /** Prefix that makes a distributed portgroup key a port key of the portgroup. */
    private static final String PORT_KEY_PREFIX = "pgkey-";
    /** NSX-V logical switch portgroups: vxw-dvs-{dvs}-virtualwire-{n}-sid-{vni}-{switch name}. */
    private static final Pattern VIRTUAL_WIRE = Pattern.compile(
            "^vxw-dvs-\\d+-((?:universal)?virtualwire-\\d+)-sid-(\\d+)-(.*)$");
    /** NSX-V logical switch morefs: virtualwire-{n}, universalwire-{n}. */
    private static final Pattern VIRTUAL_WIRE_MOREF = Pattern.compile("^(?:virtual|universal)wire-\\d+$");
    /** NSX-V VTEP portgroups: vxw-vmknicPg-dvs-{dvs}-... */
    private static final String VTEP_PG_PREFIX = "vxw-vmknicPg-";
    private static final String VIRTUAL_WIRE_MOREF_PREFIX = "virtualwire-";
    private static final String UNIVERSAL_WIRE_MOREF_PREFIX = "universalwire-";

    private VMwareModelUtils() {
    }

    /**
     * @return the guid of the object with this id at this manager
     */
    public static String getObjectGuid(String vendorId, String managerId) {
        return "[" + managerId + GUID_SEPARATOR + vendorId + "]";
    }

    /**
     * @return the manager id part of a guid made by {@link #getObjectGuid}, or of a logical router's
     *         guid "LogicalRouter:[manager id]:..." (RouterGuidUtils)
     */
    public static String getManagerIdFromObjectGuid(String objectGuid) {
        if (objectGuid.startsWith("LogicalRouter" + SEPARATOR)) {
            return objectGuid.split(SEPARATOR)[1];
        }
        int i = objectGuid.indexOf(GUID_SEPARATOR);
        return i < 0 || !objectGuid.startsWith("[") ? objectGuid : objectGuid.substring(1, i);
    }

    /**
     * @return the vendor id part of a guid made by {@link #getObjectGuid}
     */
    public static String getVendorIdFromObjectGuid(String objectGuid) {
        int i = objectGuid.indexOf(GUID_SEPARATOR);
        return i < 0 || !objectGuid.endsWith("]") ? objectGuid
                : objectGuid.substring(i + GUID_SEPARATOR.length(), objectGuid.length() - 1);
    }

    /**
     * @return the guid of a per-instance object (a vnic, a disk, ...) of the object with the
     *         given moref: the object's guid and the instance in brackets, "[vc1]-[vm-12]-[4000]",
     *         the form the store programs give a VM's vnics and a host's VMkernel nics
     */
    public static String getInstanceObjectGuid(String moref, String managerId, String instanceName) {
        return getObjectGuid(moref + GUID_SEPARATOR + instanceName, managerId);
    }

    /**
     * @return the name of a host's local disk, made unique by the host's moref
     */
    public static String getLocalDiskName(String diskName, String hostMoref) {
        return diskName + "-" + hostMoref;
    }

    /**
     * @return the guid of the device switch a host forms, from the host's guid
     */
    public static String getDeviceSwitchObjectGUID(String hostGuid) {
        return "DeviceSwitch" + SEPARATOR + hostGuid;
    }

    /**
     * @return the guid of the layer-2 switch a host forms for one portgroup of a distributed switch
     */
    public static String getDeviceL2SwitchObjectGUID(String dvsMoref, String portgroupKey, String hostMoref,
            String managerId) {
        return getObjectGuid(dvsMoref + SEPARATOR + portgroupKey + SEPARATOR + hostMoref, managerId);
    }

    /**
     * @return the guid of the layer-2 switch a host forms for one layer 2 network (e.g. the VLAN
     *         network of an edge sub-interface) on one portgroup of a distributed switch
     */
    public static String getDeviceL2SwitchObjectGUID(String dvsMoref, String portgroupKey, String hostMoref,
            String managerId, String layer2NetworkGuid) {
        return getObjectGuid(dvsMoref + SEPARATOR + portgroupKey + SEPARATOR + hostMoref + SEPARATOR
                + layer2NetworkGuid, managerId);
    }

    /**
     * @return the port key of a distributed portgroup key
     */
    public static String appendPortKeyPrefix(String portgroupKey) {
        if (portgroupKey == null || portgroupKey.startsWith(PORT_KEY_PREFIX)) {
            return portgroupKey;
        }
        return PORT_KEY_PREFIX + portgroupKey;
    }

    /**
     * @return the guid of a distributed portgroup known by its key at a manager
     */
    public static String getDVPGPortKeyGuid(String portgroupKey, String managerId) {
        return getObjectGuid(appendPortKeyPrefix(portgroupKey), managerId);
    }

    /**
     * @return the guid of a standard portgroup of a host
     */
    public static String getStandardPortGroupGuid(String managerId, String hostMoref, String portgroupKey) {
        return getObjectGuid(hostMoref + SEPARATOR + portgroupKey, managerId);
    }

    /**
     * @return the guid of a standard virtual switch of a host
     */
    public static String getHostVirtualSwitchGuid(String managerId, String hostMoref, String switchKey) {
        return getObjectGuid(hostMoref + SEPARATOR + switchKey, managerId);
    }

    /**
     * @return the guid of a standard network at a manager
     */
    public static String getVmwareStandardNetworkGuid(String networkMoref, String managerId) {
        return getObjectGuid(networkMoref, managerId);
    }

    /**
     * @return the guid of an NSX controller of a manager
     */
    public static String getNSXControllerGuid(String controllerId, String managerId) {
        return getObjectGuid(controllerId, managerId);
    }

    /**
     * @return the guid of the entity a dynamic membership criterion stands for
     */
    public static String getGenericEntityGuidForDynamicMembership(String vendorId, String managerGuid) {
        return "DynamicMembership" + SEPARATOR + managerGuid + SEPARATOR + vendorId;
    }

    /**
     * @return the guid of the link between two objects
     */
    public static String getLinkObjectGuid(ModelKey from, ModelKey to) {
        return from.getKey() + "-" + to.getKey();
    }

    /**
     * @return the host moref in the guid of a physical nic, whose vendor id is
     *         "{host moref}:{nic name}"
     */
    public static String getHostIdFromPnicGuid(String pnicGuid) {
        String vendorId = getVendorIdFromObjectGuid(pnicGuid);
        int i = vendorId.indexOf(SEPARATOR);
        return i < 0 ? vendorId : vendorId.substring(0, i);
    }

    /**
     * @return the manager and entity type a member of an NSX group of the given type belongs to:
     *         vCenter objects to the vCenter, the others to the NSX manager; the entity type is the
     *         vendor object's for the kinds the store programs build, the generic entity's for others
     */
    public static Pair<String, String> getNSXManagerModelTypePair(String memberType, String vcManagerId,
            String nsxManagerId) {
        switch (memberType) {
            case "VirtualMachine":
            case "ClusterComputeResource":
            case "Datacenter":
            case "DistributedVirtualPortgroup":
            case "Network":
            case "ResourcePool":
            case "HostSystem":
                return Pair.of(vcManagerId, "com.pelvanix.model.vmware.vcenter." + memberType + ".inventory");
            case "Vnic":
                return Pair.of(vcManagerId, "com.pelvanix.model.core." + memberType + ".config");
            case "Application":
            case "ApplicationGroup":
            case "IPSet":
            case "SecurityGroup":
            case "SecurityTag":
                return Pair.of(nsxManagerId, "com.pelvanix.model.vmware.nsx.v4_0." + memberType + "Entity.inventory");
            default:
                return Pair.of(nsxManagerId, com.pelvanix.model.core.GenericEntity.ENTITY_TYPE);
        }
    }

    /**
     * @return the edge assist id of a logical router as a decimal string: an id the controller
     *         writes in hexadecimal ("0x1388") gives "5000", one already decimal ("5000") stays
     */
    public static String getDecimalEdgeAssistId(String ldrId) {
        if (!ldrId.startsWith("0x") && !ldrId.startsWith("0X")) {
            return ldrId;
        }
        return String.valueOf(Long.parseLong(ldrId.substring(2), 16));
    }

    /**
     * @return whether a portgroup name, or a logical switch moref (virtualwire-n), is that of an NSX
     *         logical switch (a virtual wire)
     */
    public static boolean isVirtualWire(String portgroupName) {
        return portgroupName != null && (VIRTUAL_WIRE.matcher(portgroupName).matches()
                || VIRTUAL_WIRE_MOREF.matcher(portgroupName).matches());
    }

    /** @return whether a portgroup name is that of an NSX VTEP portgroup */
    public static boolean isVTEP(String portgroupName) {
        return portgroupName != null && portgroupName.startsWith(VTEP_PG_PREFIX);
    }

    /** @return whether an id is that of an NSX logical switch (virtual or universal wire) */
    public static boolean isVxlan(String id) {
        return id != null && (id.startsWith(VIRTUAL_WIRE_MOREF_PREFIX) || id.startsWith(UNIVERSAL_WIRE_MOREF_PREFIX));
    }

    /** @return whether a logical switch moref is that of a universal logical switch */
    public static boolean isUniversalWireMoRef(String moref) {
        return moref != null && moref.startsWith(UNIVERSAL_WIRE_MOREF_PREFIX);
    }

    /** @return the VXLAN id (segment id) in a virtual wire portgroup name */
    public static int extractVxLanId(String portgroupName) {
        return Integer.parseInt(virtualWire(portgroupName).group(2));
    }

    /** @return the logical switch name in a virtual wire portgroup name */
    public static String extractLogicalSwitchName(String portgroupName) {
        return virtualWire(portgroupName).group(3);
    }

    /** @return the logical switch moref (virtualwire-n) in a virtual wire portgroup name */
    public static String extractVirtualWireMoref(String portgroupName) {
        return virtualWire(portgroupName).group(1);
    }

    private static Matcher virtualWire(String portgroupName) {
        Matcher m = VIRTUAL_WIRE.matcher(portgroupName);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a virtual wire portgroup name: " + portgroupName);
        }
        return m;
    }
}
