/*
 * Checks a source and destination key before path computation and throws PathComputationException
 * with a numeric code when the pair cannot be used. validateInputKeys first rejects missing or
 * identical keys. It then loads and checks each VM or vnic endpoint: that it exists, is powered
 * on, is not an Edge/DLR VM and has a vnic. Finally it accepts only listed source/destination type
 * combinations. It returns true or throws; it never returns false.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointValidator {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final EPSelectorFacade context;

    public EndpointValidator(EPSelectorFacade context) {
        this.context = context;
    }

    /**
     * key1 is treated as the source and key2 as the destination, both for the combination rules
     * and for the error messages.
     */
    public boolean validateInputKeys(ModelKey key1, ModelKey key2) throws Exception {

        IReadSession session = context.getSession();

        String errorMessage;
        // If any of the search is empty for start path command
        if (key1 == null || key2 == null) {
            errorMessage = ErrorCodes.getPathErrorMsg("Search didn't resulted in 2 VMs");
            logger.error(errorMessage);
            throw new PathComputationException(6004, errorMessage);
        } else if (key1.equals(key2) && !VelocloudModelUtils.isVelocloudEdge(key1)) {
            // Check to handle scenario if user selects same entity for path computation
            errorMessage = ErrorCodes.getPathErrorMsg("Can not compute path between same entities");
            logger.error(errorMessage);
            // The same key on both sides gives 6005, except for a Velocloud edge, where
            // edge-to-same-edge is allowed through.
            throw new PathComputationException(6005, errorMessage);
        }

        // Getting customer Id
        int customerId = key1.getCustomerId();
        // The initial true is always overwritten by the flag for key1's customer. Unlike
        // isFedPathFeatureEnabled, a failure while loading the policy here propagates to the
        // caller.
        boolean enableK8sPath = true;
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        enableK8sPath =
                FeatureManager.createFrom(policyManager)
                        .isFeatureEnabled(customerId, ObjectInfo.FeatureType.K8SPATH);

        // outputmessage for src vm and dest vm
        String outputMessage = null;
        // Check that VM or Vnic is not in powered off state
        if (ModelUtils.isVirtualMachine(key1) || ModelUtils.isVnic(key1)) {
            // Endpoint checks run before the combination check, so an unsupported pair that
            // includes a powered-off VM reports the VM error first. The boolean selects the source
            // or destination wording when the VM is missing.
            validateVMorVnicInputKey(key1, true);
        }
        if (ModelUtils.isVirtualMachine(key2) || ModelUtils.isVnic(key2)) {
            validateVMorVnicInputKey(key2, false);
        }

        // The branches are tried in order and the first match wins; the matching branches differ
        // only in the message they log. For example, VM to vnic stops at the second branch.
        if (ModelUtils.isVirtualMachine(key1) && ModelUtils.isVirtualMachine(key2)) {
            outputMessage = "Path request from vm {} to vm {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isVirtualMachine(key1) && ModelUtils.isVnic(key2)) {
            outputMessage = "Path request from vm {} to vnic {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isVnic(key1) && ModelUtils.isVirtualMachine(key2)) {
            outputMessage = "Path request from vnic {} to vm {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isVnic(key1) && ModelUtils.isVnic(key2)) {
            outputMessage = "Path request from vnic {} to vnic {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isVirtualMachine(key1) && ModelUtils.isUnknownIp(key2)) {
            outputMessage = "Path request from VM {} to EXTERNAL_IP {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isVnic(key1) && ModelUtils.isUnknownIp(key2)) {
            outputMessage = "Path request from Vnic {} to EXTERNAL_IP {}";
            logger.info(outputMessage, key1, key2);
        }
        // Code for Load Balancer
        else if ((ModelUtils.isVirtualMachine(key1) || ModelUtils.isVnic(key1))
                && ModelUtils.isLBVirtualServer(key2)) {
            // source is either vm or vnic and destination is a load balanced virtual server
            outputMessage = "Path request from Vnic {} to load balanced virtual server {}";
            logger.info(outputMessage, key1, key2);
        } else if (ModelUtils.isLBVirtualServer(key1)
                && (ModelUtils.isVirtualMachine(key2) || ModelUtils.isVnic(key2))) {
            outputMessage = "Path requested form VS {} to VM {}";
            logger.info(outputMessage, key1, key2);
        } else if ((ModelUtils.isLBVirtualServer(key2) || ModelUtils.isVSNic(key2))
                && (ModelUtils.isVirtualMachine(key1) || ModelUtils.isVnic(key1))) {
            outputMessage = "Path requested form VS {} to VM {}";
            logger.info(outputMessage, key2, key1);
        } else if (enableK8sPath
                && KubernetesUtils.isKubernetesEndpoint(key1)
                && (KubernetesUtils.isKubernetesEndpoint(key2) || ModelUtils.isUnknownIp(key2))) {
            outputMessage = "Path requested for k8s endpoints {} to {}";
            logger.info(outputMessage, key1, key2);
        } // Code for Handling Velocloud endpoints
        else if (isSupportedVelocloudEndpointCombo(key1, key2)) {
            outputMessage = "Path requested for Velocloud endpoints {} to {}";
            logger.info(outputMessage, key1, key2);
        } else {
            errorMessage = "Unknown key combination" + "{} & {}";
            logger.error(errorMessage, key1, key2);
            // An unsupported combination reuses code 6004, the same code as missing keys.
            throw new PathComputationException(
                    6004,
                    "This combination is not yet supported.");
        }
        return true;
    }

    /**
     * For a vnic, resolves the VM that owns the interface and validates that VM.
     */
    private void validateVMorVnicInputKey(@Nonnull ModelKey inputModelKey, @Nonnull boolean isSource)
            throws Exception {
        IReadSession session = context.getSession();
        VirtualMachineData vm = null;
        if (ModelUtils.isVirtualMachine(inputModelKey)) {
            vm =
                    (VirtualMachineData)
                            session.get(inputModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        } else if (ModelUtils.isVnic(inputModelKey)) {
            NumberedNetworkInterface vnic =
                    (NumberedNetworkInterface)
                            session.get(inputModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A missing vnic leaves vm null, so it is reported the same way as a deleted VM.
            if (vnic != null)
                vm =
                        (VirtualMachineData)
                                session
                                        .get(ModelUtils.getVmForInterface(vnic), BaseCoreEntity.PropertyName._canonical.name())
                                        .get();
        }

        // A missing VM gives 6012, with the message naming the source or destination according to
        // isSource.
        if (vm == null) {
            logger.error(
                    "No VM found for modelKey {} at time {}",
                    inputModelKey,
                    session.getSessionInitTime());
            if (isSource) {
                throw new PathComputationException(
                        6012,
                        ErrorCodes.getPathErrorMsg("Source VM has been deleted"));
            } else {
                throw new PathComputationException(
                        6012,
                        ErrorCodes.getPathErrorMsg("Destination VM has been deleted"));
            }
        }

        validateVM(vm);
    }

    /**
     * Checks that the VM is powered on, is not an Edge/DLR VM and has at least one vnic.
     */
    private void validateVM(VirtualMachineData vm) throws Exception {
        String errorMsg;
        // Checks run in this order: power state (6000), Edge/DLR role (6021), then at least one
        // vnic (6006). Only the first failure is reported.
        if (!vm.getRuntime().isPoweredOn()) {
            errorMsg = ErrorCodes.getPathErrorMsg(String.format("VM %s is powered off", vm.getName()));
            logger.error(errorMsg);
            throw new PathComputationException(6000, errorMsg);
        }

        // EdgeVM check
        IReadSession session = context.getSession();
        // A null role list counts as empty. Role entities that fail to load are skipped, and any
        // role carrying an edge or distributed router subtype rejects the VM.
        for (Reference roleRef : CollectionUtils.emptyIfNull(vm.getRoles())) {
            IEntity entity =
                    (IEntity) session.get(roleRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (entity != null) {
                Set<ObjectType> subtypes = entity.getSubTypesEnum();
                if (subtypes.contains(ObjectType.VMW_EDGE_ROUTER)
                        || subtypes.contains(ObjectType.VMW_DISTRIBUTED_ROUTER)) {
                    errorMsg =
                            ErrorCodes.getPathErrorMsg(
                                    String.format(
                                            "%s is an Edge/DLR VM. " + "Path not supported for Edge/DLR VMs", vm.getName()));
                    logger.error(errorMsg);
                    throw new PathComputationException(6021, errorMsg);
                }
            }
        }

        // Check for atleast one vnic
        if (vm.getVnics().isEmpty()) {
            // A powered-on, non-Edge VM with no vnics gives 6006.
            errorMsg = ErrorCodes.getPathErrorMsg(String.format("No Vnics in VM %s", vm.getName()));
            logger.error(errorMsg);
            throw new PathComputationException(6006, errorMsg);
        }
    }
    /**
     * Check if the combination of Velocloud endpoints is supported by the selector
     *
     * @param key1 - source endpoint
     * @param key2 - dest endpoint
     * @return true if the combination is supported
     */
    private boolean isSupportedVelocloudEndpointCombo(ModelKey key1, ModelKey key2) {
        // The source and destination are tested separately, so a Velocloud edge may sit on either
        // side, or on both.
        return isSupportedVelocloudSource(key1) && isSupportedVelocloudDest(key2);
    }
    /**
     * Check if the source endpoint is supported for the Velocloud case
     *
     * @param key1 - source endpoint
     * @return true if the endpoint is supported
     */
    private boolean isSupportedVelocloudSource(ModelKey key1) {
        return VelocloudModelUtils.isVelocloudEdge(key1)
                || ModelUtils.isVirtualMachine(key1)
                || ModelUtils.isVnic(key1);
    }
    /**
     * Check if the destination endpoint is supported for the Velocloud case
     *
     * @param key1 - destination endpoint
     * @return true if the endpoint is supported
     */
    private boolean isSupportedVelocloudDest(ModelKey key1) {
        return VelocloudModelUtils.isVelocloudEdge(key1)
                || ModelUtils.isVirtualMachine(key1)
                || ModelUtils.isVnic(key1)
                || ModelUtils.isUnknownIp(key1);
    }
}
