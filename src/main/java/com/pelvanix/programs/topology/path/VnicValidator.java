/*
 * Checks whether a network interface can be used on a path and, when it cannot, returns a numeric
 * code and message saying why. validateVnic dispatches on the interface's object type to a
 * per-type check. Each result is a pair: true with a null right side on success, or false with a
 * (code, message) pair on failure. The checks run in a fixed order (connected, has an IPv4
 * address, not link-local, has a layer 2 network), and the first one that fails decides the
 * result.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.AgentConfigStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.utils.AgentInfo;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.IReadSession;

import org.apache.commons.lang3.tuple.Pair;

public class VnicValidator {

    /**
     * Read session used only to load the VM that owns a vCenter interface.
     */
    private final IReadSession session;

    public VnicValidator(IReadSession session) {
        this.session = session;
    }

    /**
     * Interfaces whose object type is 874 pass without any checks. Any type not listed raises
     * IllegalArgumentException instead of returning a failure, so callers may pass only the
     * handled kinds. Each cast relies on the object type matching the concrete class.
     */
    public final Pair<Boolean, Pair<Integer, String>> validateVnic(NumberedNetworkInterface vnic) throws Exception {
        switch (vnic.getModelKey().getObjectType()) {
            case ObjectType.VNIC_VALUE:
                return validateVNIC((Vnic) vnic);
            case ObjectType.AWS_INTERFACE_VALUE:
                return validateAWSInterface((AwsInterface) vnic);
            case 874:
                return Pair.of(true, null);
            default:
                throw new IllegalArgumentException();
        }

    }

    private Pair<Boolean, Pair<Integer, String>> validateAWSInterface(AwsInterface vnic) throws Exception {
        if (!vnic.isConnected()) {
            return Pair.of(false, Pair.of(6014, ErrorCodes.getPathErrorMsg(String.format("Vnic %s is disconnected", vnic.getName()))));
        }
        // A null address object and an empty IP string both fall through to code 6001. Link-local
        // is checked before layer 2, so an interface with a link-local address and no layer 2
        // network reports 6015.
        if (vnic.getIPv4Address() != null && !NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress()) ) {
            if (vnic.getIPv4Address().isLinkLocal()) {
                return Pair.of(false, Pair.of(6015, ErrorCodes.getPathErrorMsg(String.format("Vnic %s has link-local IP Address", vnic.getName()))));
            }
            if(vnic.getLayer2Network() == null){
                return Pair.of(false, Pair.of(6002, ErrorCodes.getPathErrorMsg(String.format("Unable to determine layer2 for Vnic %s", vnic.getName()))));
            }
        } else {
            return Pair.of(false, Pair.of(6001, ErrorCodes.getPathErrorMsg(String.format("Vnic %s does not have an IP Address", vnic.getName()))));
        }
        return Pair.of(true, null);
    }
    
    /**
     * Runs the same checks in the same order as the AWS path. When the address is missing, the
     * owning VM's guest agent is consulted first so the failure can name a more specific cause.
     */
    private Pair<Boolean, Pair<Integer, String>> validateVNIC(Vnic vnic) throws Exception {
        if (!vnic.isConnected()) {
            return Pair.of(false, Pair.of(6014, ErrorCodes.getPathErrorMsg(String.format("Vnic %s is disconnected", vnic.getName()))));
        }
        if (vnic.getIPv4Address() == null || NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress())) {
            // The VM is loaded only on this missing-address branch, so a connected interface that
            // has an address never reads from the session.
            VirtualMachineData vm = getVMForNic(vnic);

            // 601 is the template object type, which carries no guest tools information
            if (vm != null && vm.getModelKey().getObjectType() != ObjectType.AWS_INSTANCE_VALUE) {
                // Only the first agent info from the iterator is examined. A status of
                // guestToolsNotRunning, in any case, takes priority and gives 6017. Otherwise, a
                // non-null config status other than OK and the three guest-tools values gives
                // 6009. Any other combination falls back to 6001, so every branch here returns a
                // failure.
                AgentInfo agentInfo = vm.getAgentInfos().iterator().next();
                if ("guestToolsNotRunning".equalsIgnoreCase(agentInfo.getStatus())) {
                    String errorMsg = ErrorCodes.getPathErrorMsg(String.format("VMTools not running on VM %s",vm.getName()));
                    return Pair.of(false, Pair.of(6017, errorMsg));
                } else if(agentInfo.getConfigStatus() != null && !agentInfo.getConfigStatus().equals(AgentConfigStatus.OK)
                        && !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsCurrent)
                        && !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedNew)
                        && !agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedOld)) {
                    String errorMsg = ErrorCodes.getPathErrorMsg(String.format("VMTools status shows %s for VM %s. Please ensure proper vmtools version is installed",
                            agentInfo.getConfigStatus().getAgentConfigStatus(), vm.getName()));
                    return Pair.of(false, Pair.of(6009, errorMsg));
                } else {
                    return Pair.of(false, Pair.of(6001, ErrorCodes.getPathErrorMsg(String.format("Vnic %s does not have an IP Address", vnic.getName()))));
                }
            }
            // Reached only when the VM is null or a template. An address object with an empty IP
            // string is reported the same way as a missing address object.
            if (vnic.getIPv4Address() == null || NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress())) {
                return Pair.of(false, Pair.of(6001, ErrorCodes.getPathErrorMsg(String.format("Vnic %s does not have an IP Address", vnic.getName()))));
            }
        }
        // Reached only with a non-empty address, so getIPv4Address() is not null here.
        if (vnic.getIPv4Address().isLinkLocal()) {
            return Pair.of(false, Pair.of(6015, ErrorCodes.getPathErrorMsg(String.format("Vnic %s has link-local IP Address", vnic.getName()))));
        }
        if(vnic.getLayer2Network() == null){
            return Pair.of(false, Pair.of(6002, ErrorCodes.getPathErrorMsg(String.format("Unable to determine layer2 for Vnic %s", vnic.getName()))));
        }
        return Pair.of(true, null);
    }
    
    /**
     * Gets the VM key for the interface from ModelUtils and reads only its canonical property; the
     * cast requires the stored entity to be VirtualMachineData.
     */
    private VirtualMachineData getVMForNic(NumberedNetworkInterface nic) throws Exception {
        return (VirtualMachineData) session.get(ModelUtils.getVmForInterface(nic), BaseCoreEntity.PropertyName._canonical.name()).get();
    }

}
