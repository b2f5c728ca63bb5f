package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helpers for virtual machine data.
 */
public final class VirtualMachineDataHelper {
    private VirtualMachineDataHelper() {
    }

    /**
     * @return the model keys of the roles, in their order
     */
    public static List<ModelKey> getManagementDeviceMks(Set<Reference> roles) {
        List<ModelKey> keys = new ArrayList<>();
        for (Reference role : roles) {
            keys.add(role.getModelKey());
        }
        return keys;
    }

    /**
     * @return the role of the kind among a VM's roles (the entities the VM serves as, e.g. the
     *         logical router of an edge VM), or null when it has none of that kind
     */
    public static Reference getRole(Set<Reference> roles, ObjectType type) {
        for (Reference role : roles) {
            if (role.getModelKey() != null && role.getModelKey().getObjectType() == type.getNumber()) {
                return role;
            }
        }
        return null;
    }

    /**
     * @return the guid of the association of a VM with its security tags
     */
    public static String getVMSecurityTagDataGuid(String vmModelKey) {
        return "VMSecurityTag:" + vmModelKey;
    }

    public static boolean hasRole(Set<Reference> roles, ObjectType type) {
        return getRole(roles, type) != null;
    }

    /**
     * @return true for a VM that runs a network service rather than a workload: one with a role
     */
    public static boolean isServiceVM(VirtualMachineData vm) {
        return !vm.getRoles().isEmpty();
    }
}
