package com.pelvanix.programs.store.vmware.vcenter.functions;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Folder;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;

import java.util.HashSet;
import java.util.Set;

/**
 * Static builders for guids and names. Guids serve as lookup keys, so a format change must be
 * matched wherever the same guid is built.
 */
public final class ProgramFunctions {

    private ProgramFunctions() {
    }

    /**
     * For example, server "web1" and nic "4000" give "[web1]-[4000]".
     */
    public static String getServerNetworkInterfaceName(String serverName, String nicId) {
        return String.format("[%s]-[%s]", serverName, nicId);
    }

    public static String getServerNetworkInterfaceName(String serverName, String nicId, String subInterfaceId) {
        return String.format("[%s]-[%s]-[%s]", serverName, nicId, subInterfaceId);
    }

    /**
     * Unlike the name variant, the server guid is not bracketed: "G-[4000]".
     */
    public static String getServerNetworkInterfaceObjectGuid(String serverGuid, String nicId) {
        return String.format("%s-[%s]", serverGuid, nicId);
    }

    /**
     * Only the hostname part of the manager id is kept. getHostPnicSwitchPortGuid,
     * getSwitchPortUnderlayGuid and createHash produce the same format, so equal inputs give equal
     * strings.
     */
    public static String getSwitchPortGroupGuid(String managerId, String hostId, String portgroupId) {
        return String.format("[%s]-[%s]-[%s]", CommonUtils.extractHostname(managerId), hostId, portgroupId);
    }

    public static String getSwitchPortGroupGuid(String managerId, String hostId, String portgroupId, String vlanGuid) {
        return String.format("[%s]-[%s]-[%s]-[%s]", CommonUtils.extractHostname(managerId), hostId, portgroupId, vlanGuid);
    }

    public static String getHostPnicSwitchPortGuid(String managerId, String hostId, String pnic) {
        return String.format("[%s]-[%s]-[%s]", CommonUtils.extractHostname(managerId), hostId, pnic);
    }

    public static String getSwitchPortUnderlayGuid(String managerId, String hostId, String portgroupId) {
        return String.format("[%s]-[%s]-[%s]", CommonUtils.extractHostname(managerId), hostId, portgroupId);
    }

    /**
     * Plain hyphen join of two existing guids; for example, "a" and "b" give "a-b".
     */
    public static String getNetopaVnicPnicGuid(String vnicGuid, String pnicGuid) {
        return String.format("%s-%s", vnicGuid, pnicGuid);
    }

    public static String getNetopaVtepVtepInfoGuid(String vtep1Guid, String vtep2Guid) {
        return String.format("%s-%s", vtep1Guid, vtep2Guid);
    }

    public static String getNetopaVtepVtepInfoEntityName(String vtep1Ip, String vtep2Ip) {
        return String.format("%s-%s", vtep1Ip, vtep2Ip);
    }

    public static String getNetopaVnicPnicEntityName(String hostIp, String vnicId, String pnicId) {
        return String.format("[%s]-[%s]-[%s]", hostIp, vnicId, pnicId);
    }

    public static String getNetopaVnicVnicGuid(String srcVnicGuid, String dstVnicGuid) {
        return String.format("%s-%s", srcVnicGuid, dstVnicGuid);
    }

    public static String getNetopaVnicVnicEntityName(String hostIp, String srcVnic, String dstVnic) {
        return String.format("[%s]-[%s]-[%s]", hostIp, srcVnic, dstVnic);
    }

    public static String getInterfacePairInfoGuid(String interface1Guid, String interface2Guid) {
        return String.format("%s-%s", interface1Guid, interface2Guid);
    }

    public static String getInterfacePairInfoName(String interface1Id, String interface2Id) {
        return String.format("[%s]-[%s]", interface1Id, interface2Id);
    }

    public static String getInterfacePnicInfoName(String hostIp, String interface1Id, String interface2Id) {
        return String.format("[%s]-[%s]-[%s]", hostIp, interface1Id, interface2Id);
    }

    public static String createHash(String managerId, String hostId, String nicKey) {
        return "[" + CommonUtils.extractHostname(managerId) + "]-[" + hostId + "]-[" + nicKey + "]";
    }

    /**
     * The manager id is used whole here, not reduced to a hostname.
     */
    public static String getNativeDeviceL2SwitchKey(String managerId) {
        return String.format("[%s]", managerId);
    }

    /**
     * Utility function to get the ancestor folders of the given folder by walking up its parents, stopping at the
     * first parent that is missing or not a group.
     * 
     * @param group The starting folder.
     * @param source The source used to look up parent entities.
     * @return A set of Folders.
     * @throws Exception
     */
    public static Set<Folder> getAncestors(Folder group, EntitySource source) throws Exception {
        // Order is not kept, and the starting folder itself is not included. A null folder gives
        // an empty set.
        Set<Folder> groups = new HashSet<>();

        if (group == null) {
            return groups;
        }

        Folder g;
        // g is always assigned before the update clause runs, because every path that skips the
        // assignment breaks out of the loop.
        for (Reference parent = group.getParent(); parent != null; parent = g.getParent()) {
            IEntity entity = (IEntity) source.get(parent.getModelKey()).get();

            // A missing parent, or one whose type is not GROUP, ends the walk.
            if (entity == null || entity.getModelKey().getObjectType() != ObjectType.GROUP.getNumber()) {
                break;
            }

            g = (Folder) entity;
            groups.add(g);
        }
        return groups;
    }

    /**
     * Is this parent folder of 'Folder' type?
     * 
     * @param folder the parent folder
     * @return true if folder is of 'Folder' type. False otherwise.
     */
    public static boolean isFolderType(String folder) {
        return folder != null && "Folder".equals(folder);
    }

    /**
     * This function will parse the vendor id (interface name) from the physical interface's name. For example:
     * XE-2/0/0.0 will have only XE-2 as the vendor id.<br/>
     * <br/>
     * If a '/' is not found in the interface name then the whole interface name is returned.
     * 
     * @param interfaceName the interface name.
     * @return returns the vendor id of the physical interface.
     */
    public static String parseVendorIdFromInterfaceName(String interfaceName) {
        // Null or empty input, as NullOrEmpty judges it, is returned unchanged.
        if (NullOrEmpty.isTrue(interfaceName, true)) {
            return interfaceName;
        }
        final int indexOfSlash = interfaceName.indexOf("/");
        // Only the first slash counts: "ge-0/0/1" gives "ge-0", and "eth0" is returned whole.
        return (indexOfSlash == -1) ? interfaceName : interfaceName.substring(0, indexOfSlash);
    }


}
